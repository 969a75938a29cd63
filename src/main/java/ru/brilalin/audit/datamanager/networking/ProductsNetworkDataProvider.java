/*
 * Wraps the product and catalogue server calls: barcode and name searches, the customers that have
 * hierarchies, a customer's whole goods hierarchy, and single nodes, leaves or uncategorized goods
 * within it. Every method builds an ApiRequest and a parameter map, then hands an
 * AsyncResultHandler to the inherited sendRequest, so parsing runs with a PersistentStorage and
 * the result goes to the caller's RequestCallback. Handlers return null when the response is not
 * the expected JSON type. The three hierarchy-category methods share one private helper that
 * differs only in API method name and id key.
 */
package ru.brilalin.audit.datamanager.networking;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.Category;
import ru.brilalin.audit.models.Customer;
import ru.brilalin.audit.models.product.CategoryProduct;
import ru.brilalin.audit.models.product.TaskProduct;

@SuppressWarnings("SameParameterValue")
public class ProductsNetworkDataProvider extends NetworkDataProvider {

    /**
     * API method names for the category helper. METHOD_UNCATEGORIZED_PRODUCTS is also compared
     * against to decide the last argument of Category.parseFromJson.
     */
    private static final String METHOD_HIERARCHY_NODE = "readGoodsHierarchyNode";
    private static final String METHOD_HIERARCHY_LEAF = "readGoodsHierarchyLeaf";
    private static final String METHOD_UNCATEGORIZED_PRODUCTS = "readGoodsHierarchyUncategorizedGoods";

    /**
     * Looks up one product by barcode. The reply must be a single JSON object, which is parsed
     * with a null PersistentStorage and 0 as the last argument.
     */
    public void searchProductByBarcode(@NonNull String barcode, RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest("searchGoodsByBarcode");
        HashMap<String, Object> params = new HashMap<>();
        params.put("barcode", barcode);
        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object response,
                                        PersistentStorage persistentStorage) {
                if (response instanceof JSONObject && !response.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) response;
                    return TaskProduct.parseFromJson(jsonObject, false, null, null, 0);
                } else {
                    return null;
                }
            }
        };
        sendRequest(request, params, resultHandler, callback);
    }

    /**
     * Shared name search that takes the API method as a parameter; the only caller here passes
     * searchGoodsByName.
     */
    private void searchProductsByName(@NonNull String methodName, @NonNull String name,
                                      RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest(methodName);
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", name);
        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object response,
                                        PersistentStorage persistentStorage) {
                if (response instanceof JSONArray && !response.equals(JSONObject.NULL)) {
                    List<TaskProduct> products = new ArrayList<>();
                    JSONArray jsonArray = (JSONArray) response;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optJSONObject gives null for entries that are not objects. Those entries
                        // are skipped, so the list can be shorter than the array.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            TaskProduct product = TaskProduct.parseFromJson(jsonObject, false, null,
                                    null, 0);
                            products.add(product);
                        }
                    }
                    return products;
                } else {
                    return null;
                }
            }
        };
        sendRequest(request, params, resultHandler, callback);
    }

    public void searchProductsByName(@NonNull String name, RequestCallback<?> callback) {
        searchProductsByName("searchGoodsByName", name, callback);
    }

    /**
     * Name search against searchGoodsForHierarchies. It returns CategoryProduct items parsed with
     * storage, rather than TaskProduct items.
     */
    public void searchProductsByNameForOrders(@NonNull String name, RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest("searchGoodsForHierarchies");
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", name);
        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(
                    Object response, PersistentStorage persistentStorage) {
                if (response instanceof JSONArray && !response.equals(JSONObject.NULL)) {
                    List<CategoryProduct> products = new ArrayList<>();
                    JSONArray jsonArray = (JSONArray) response;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            // The array index i is passed as the last argument, so positions of
                            // skipped entries still count. For example, a reply of [object, "x",
                            // object] parses two products with 0 and 2.
                            CategoryProduct product = CategoryProduct.parseFromJson(jsonObject,
                                    true, persistentStorage, null, i);
                            products.add(product);
                        }
                    }
                    return products;
                } else {
                    return null;
                }
            }
        };
        sendRequest(request, params, resultHandler, callback);
    }

    /**
     * Takes no parameters, so params is null. The reply is an array of customers, each parsed with
     * storage, with non-object entries skipped.
     */
    public void getCustomersForHierarchies(RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest("getCustomersForHierarchies");
        HashMap<String, Object> params = null;
        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object response,
                                        PersistentStorage persistentStorage) {
                if (response instanceof JSONArray && !response.equals(JSONObject.NULL)) {
                    List<Customer> customers = new ArrayList<>();
                    JSONArray jsonArray = (JSONArray) response;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            Customer customer = Customer.parseFromJson(jsonObject,
                                    true, persistentStorage);
                            customers.add(customer);
                        }
                    }
                    return customers;
                } else {
                    return null;
                }
            }
        };
        sendRequest(request, params, resultHandler, callback);
    }

    /**
     * Loads a customer's full goods hierarchy. customerId goes out as "customersId" and is also
     * used to look up the stored customer.
     */
    public void getCustomerHierarchy(@NonNull final String customerId, RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest("readGoodsHierarchy");
        HashMap<String, Object> params = new HashMap<>();
        params.put("customersId", customerId);
        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object response,
                                        PersistentStorage persistentStorage) {
                if (response instanceof JSONObject && !response.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) response;
                    // The stored customer is read when the reply is parsed, so the root Category
                    // is built with whatever storage holds at that moment.
                    Customer customer = persistentStorage.getCustomer(customerId);
                    Category hierarchy = Category.parseFromJson(jsonObject, true,
                            persistentStorage, customer);
                    return hierarchy;
                } else {
                    return null;
                }
            }
        };
        sendRequest(request, params, resultHandler, callback);
    }

    /**
     * Common body for node, leaf and uncategorized requests. idKey names the parameter and id is
     * its value, so the three public methods differ only in method name and key.
     */
    private void getProductsHierarchyCategory(@NonNull final String methodName,
                                              @NonNull final String idKey, @NonNull final String id,
                                              RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest(methodName);
        HashMap<String, Object> params = new HashMap<>();
        params.put(idKey, id);
        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object response,
                                        PersistentStorage persistentStorage) {
                if (response instanceof JSONObject && !response.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) response;
                    // Only the uncategorized request passes id as the last argument; node and leaf
                    // pass null. For example, getProductsHierarchyUncategorizedProducts("42")
                    // sends {customersId: "42"} and parses with "42", while
                    // getProductsHierarchyNode("7") sends {id: "7"} and parses with null.
                    Category category = Category.parseFromJson(jsonObject, true,
                            persistentStorage, null, null, methodName
                                    .equals(METHOD_UNCATEGORIZED_PRODUCTS) ? id : null);
                    return category;
                } else {
                    return null;
                }
            }
        };
        sendRequest(request, params, resultHandler, callback);
    }

    /**
     * Node and leaf both key the request by "id"; only the API method name differs.
     */
    public void getProductsHierarchyNode(@NonNull String id, RequestCallback<?> callback) {
        getProductsHierarchyCategory(METHOD_HIERARCHY_NODE, "id", id, callback);
    }

    public void getProductsHierarchyLeafProducts(@NonNull String id, RequestCallback<?> callback) {
        getProductsHierarchyCategory(METHOD_HIERARCHY_LEAF, "id", id, callback);
    }

    /**
     * Here the id is a customer id, sent under "customersId".
     */
    public void getProductsHierarchyUncategorizedProducts(@NonNull String customerId,
                                                          RequestCallback<?> callback) {
        getProductsHierarchyCategory(METHOD_UNCATEGORIZED_PRODUCTS, "customersId", customerId,
                callback);
    }
}
