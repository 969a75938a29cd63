/*
 * Calls the order API. Each method builds a parameter map, names a server method in an ApiRequest,
 * and supplies an AsyncResultHandler whose parseResponse turns the response "data" into Order
 * models through PersistentStorage. Every call goes through the async POST sendRequest, and
 * results reach the given RequestCallback. Create, update and, for editing orders, cancel also
 * delete the local copy of the order once the server returns an object.
 */
package ru.brilalin.audit.datamanager.networking;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.Order;

public class OrderNetworkDataProvider extends NetworkDataProvider {

    public void getOrder(@NonNull String orderId, RequestCallback<?> requestCallback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", orderId);
        sendRequest(new ApiRequest("readMyOrder"), params, new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object data, PersistentStorage persistentStorage) {
                // Only a real JSON object is parsed. Any other data, including a JSON null, gives
                // a null result.
                if (data instanceof JSONObject && !data.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) data;
                    return Order.parseFromJson(jsonObject, true, persistentStorage);
                }
                return null;
            }
        }, requestCallback);
    }

    @SuppressWarnings("unchecked")
    public void getOrderList(List<Integer> statusList, RequestCallback<?> requestCallback) {
        final HashMap<String, Object> params = new HashMap<>();
        // A null or empty filter defaults to statuses 0 to 3. getJSONParams turns the list into a
        // JSON array, for example "statuses":[0,1,2,3].
        if (statusList == null || statusList.size() == 0) {
            statusList = Arrays.asList(0, 1, 2, 3);
        }
        params.put("statuses", statusList);
        sendRequest(new ApiRequest("readMyOrderList"), params, new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object data, PersistentStorage persistentStorage) {
                if (data instanceof JSONArray && !data.equals(JSONObject.NULL)) {
                    List<Order> orderList = new ArrayList<>();
                    JSONArray jsonArray = (JSONArray) data;
                    for(int i = 0; i < jsonArray.length(); i++) {
                        // optJSONObject returns null for entries that are not objects, so those
                        // entries are skipped.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if(jsonObject != null) {
                            Order order = Order.parseFromJson(jsonObject, true, persistentStorage);
                            orderList.add(order);
                        }
                    }
                    // CollectionUtils.filter keeps only the orders for which evaluate is true, so
                    // server orders with editing enabled are removed.
                    CollectionUtils.filter(orderList, new Predicate<Order>() {
                        @Override
                        public boolean evaluate(Order order) {
                            return !order.isEditingEnabled();
                        }
                    });
                    List<Order> draftOrderList = persistentStorage.getDraftOrderList();
                    if(draftOrderList != null) {
                        // Local drafts are inserted at the front. For example, server [A
                        // (editing), B] and drafts [D] give [D, B].
                        orderList.addAll(0, draftOrderList);
                    }
                    return orderList;
                }
                return null;
            }
        }, requestCallback);
    }

    public void crateOrder(@NonNull final Order order, RequestCallback<?> requestCallback) {
        HashMap<String, Object> params = new HashMap<>();
        // The Order object itself is sent as "goods", and getJSONParams converts it when the body
        // is built.
        params.put("goods", order);
        sendRequest(new ApiRequest("createMyOrder"), params, new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object data, PersistentStorage persistentStorage) {
                if (data instanceof JSONObject && !data.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) data;
                    // The local copy is deleted only after the server returns an object. The
                    // result is the order parsed from that response, and on an error reply the
                    // local copy is kept.
                    persistentStorage.deleteOrder(order);
                    return Order.parseFromJson(jsonObject, true, persistentStorage);
                }
                return null;
            }
        }, requestCallback);
    }

    public void updateOrder(@NonNull final Order order, RequestCallback<?> requestCallback) {
        HashMap<String, Object> params = new HashMap<>();
        // Sends the order's id along with the full order, so the server knows which order to
        // update.
        params.put("id", order.getId());
        params.put("goods", order);
        sendRequest(new ApiRequest("updateMyOrder"), params, new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object data, PersistentStorage persistentStorage) {
                if (data instanceof JSONObject && !data.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) data;
                    persistentStorage.deleteOrder(order);
                    return Order.parseFromJson(jsonObject, true, persistentStorage);
                }
                return null;
            }
        }, requestCallback);
    }

    public void cancelOrder(@NonNull final Order order, RequestCallback<?> requestCallback) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("id", order.getId());
        sendRequest(new ApiRequest("deleteMyOrder"), params, new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object data, PersistentStorage persistentStorage) {
                if (data instanceof JSONObject && !data.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) data;
                    // Only orders in editing status are removed from local storage. The returned
                    // order is parsed from the server's reply in every case.
                    if(order.getStatus() == Order.STATUS_EDITING) {
                        persistentStorage.deleteOrder(order);
                    }
                    return Order.parseFromJson(jsonObject, true, persistentStorage);
                }
                return null;
            }
        }, requestCallback);
    }
}
