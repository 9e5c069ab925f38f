package menu.actionitem;

/**
 * Callback for popup menu changes and the window animation style.
 */
public interface PopupCallback {
  void onMenuChanged(MenuModel menu);

  int getWindowAnimations();
}
