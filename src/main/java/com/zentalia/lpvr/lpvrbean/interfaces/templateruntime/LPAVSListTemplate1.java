/*
 * List template that adds a list of items to the inherited type and title.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSListTemplate1 extends LPAVSMessage {
    private List<ListItemsBean> listItems;

    public List<ListItemsBean> getListItems() {
        return listItems;
    }
}
