/*
 * Plain data holder for one toolbar button. It keeps the button's number, its bounds, its toggle
 * group, offset pairs for each visual state and its display tag. Disabled and hidden are each
 * split into a locked flag and a user flag, so the two settings are tracked independently.
 */
package SolvaRex;

class InnoBarButton {
	public int buttonNumber;
	public int buttonx1;
	public int buttony1;
	public int buttonh;
	public int buttonw;
	public int buttonx2;
	public int buttony2;
	public int toggleGroup;
	public int primaryDx;
	public int primaryDy;
	public int mouseOverDx;
	public int mouseOverDy;
	public int mouseDownDx;
	public int mouseDownDy;
	public int lastClickedDx;
	public int lastClickedDy;
	public int disabledDx;
	public int disabledDy;
	public boolean buttonDown;
	public boolean buttonToggle;
	public boolean buttonDisabledLocked;
	public boolean buttonDisabledUser;
	public boolean buttonHiddenLocked;
	public boolean buttonHiddenUser;
	public String buttonTag;
	public String origButtonTag;

	public InnoBarButton() {
	}
	
	/**
	 * True when either flag is set, so clearing the user flag alone does not re-enable a locked
	 * button; isHidden works the same way.
	 */
	public boolean isDisabled() {
		return (buttonDisabledLocked || buttonDisabledUser);
	}
	
	public boolean isHidden() {
		return (buttonHiddenLocked || buttonHiddenUser);
	}

    public String toString() {
        return ("InnoBarButton("+buttonx1+","+buttony1+","+buttonw+","+buttonh+")"+
                "enabled:"+(!isDisabled())+", hidden:"+isHidden());
    }
}
