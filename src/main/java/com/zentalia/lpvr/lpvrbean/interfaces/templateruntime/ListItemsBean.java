/*
 * One row of a list template: left and right text, and a list of click actions. Each action wraps
 * a directive whose payload can carry a destination.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;

import java.util.List;

public class ListItemsBean {
    private String leftTextField;
    private String rightTextField;
    private List<OnClickActionBean> onClickAction;

    public String getLeftTextField() {
        return leftTextField;
    }

    public String getRightTextField() {
        return rightTextField;
    }

    public List<OnClickActionBean> getOnClickAction() {
        return onClickAction;
    }

    public static class OnClickActionBean {
        private LPAVSDirective directive;

        public LPAVSDirective getDirective() {
            return directive;
        }
    }
}
