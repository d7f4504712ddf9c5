package cn.gundam.sdk.shell.open;

/** Stand-in for the mobile game SDK (see UCGameSdk). */
public class OrderInfo {
    private final String orderAmount;
    private final String orderId;
    private final String payWay;

    public OrderInfo(String orderAmount, String orderId, String payWay) {
        this.orderAmount = orderAmount;
        this.orderId = orderId;
        this.payWay = payWay;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPayWay() {
        return payWay;
    }
}
