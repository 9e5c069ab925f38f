package menu.actionitem;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ForwardingListener;

/**
 * Forwarding listener that opens the popup of an {@link ActionMenuItemView}.
 */
public final class ActionMenuItemForwarder extends ForwardingListener {
  public final ActionMenuItemView menuItemView;

  public ActionMenuItemForwarder(ActionMenuItemView itemView) {
    super(itemView);
    menuItemView = itemView;
  }

  @Override
  public AccountRow getPopup() {
    // Returns null while the item view has no popup helper.
    final PopupHelper helper = menuItemView.m;
    return helper != null ? helper.getPopup() : null;
  }

  @Override
  public final boolean b() {
    // Invokes the item, then reports whether its popup is showing.
    final ActionMenuItemView itemView = menuItemView;
    final MenuItemInvoker invoker = itemView.k;
    // Reports true only when the item was invoked and its popup is now showing. Any other result
    // returns false.
    if (invoker != null && invoker.invokeItem(itemView.h)) {
      final AccountRow popup = getPopup();
      if (popup != null && popup.isShowing()) {
        return true;
      }
    }
    return false;
  }
}
