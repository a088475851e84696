/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): a popup that announces something to the user, shown and hidden with an animation. It is
 * the jide-oss JidePopup, which shows and hides the popup at once, holding the animations it is given.
 */
package com.jidesoft.alert;

import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.popup.JidePopup;

public class Alert extends JidePopup {

    private CustomAnimation showAnimation;
    private CustomAnimation hideAnimation;

    public CustomAnimation getShowAnimation() {
        return showAnimation;
    }

    public void setShowAnimation(CustomAnimation showAnimation) {
        this.showAnimation = showAnimation;
    }

    public CustomAnimation getHideAnimation() {
        return hideAnimation;
    }

    public void setHideAnimation(CustomAnimation hideAnimation) {
        this.hideAnimation = hideAnimation;
    }
}
