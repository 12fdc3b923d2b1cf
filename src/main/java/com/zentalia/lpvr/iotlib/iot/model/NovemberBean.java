package com.zentalia.lpvr.iotlib.iot.model;

import java.util.List;

/**
 * A list of places that the skill offers, with the navigation it is for.
 */
public class NovemberBean {
    private String navigateValue;
    private List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList;

    public NovemberBean(String navigateValue, List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList) {
        this.navigateValue = navigateValue;
        this.placeList = placeList;
    }

    public String getNavigateValue() {
        return navigateValue;
    }

    public List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> getPlaceList() {
        return placeList;
    }
}
