/*
 * Declares four callbacks that an implementer receives: a selected item string, a DestinationBean
 * for a set-destination notification, a NovemberBean and a list of ContactBean.
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

import java.util.List;

public interface IotSubscribeCallback {
    void onSelected(String item);

    void onLPAVSSetDestinationNotify(DestinationBean dstBean);

    void onNovemberListMessageCome(NovemberBean nb);

    void onContactsListMessageCome(List<ContactBean> list);
}
