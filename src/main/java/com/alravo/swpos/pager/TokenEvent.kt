/*
 * Defines the closed set of inputs to the token/merchant state machine. Payload events are data
 * classes and the rest are singletons, so a when over TokenEvent can cover every case without an
 * else branch.
 */
package com.alravo.swpos.pager

/**
 * Token 与 POS（商户）关联状态机的事件，纯数据；状态见 [TokenLink]。
 */
sealed class TokenEvent {
    /** 拿到/刷新 push token。 */
    data class TokenSaved(val token: String) : TokenEvent()
    /** app 启动。 */
    data object AppStarted : TokenEvent()
    /** 拿到商户 resUuid。 */
    data class MerchantKnown(val resUuid: String) : TokenEvent()
    /** 商户已清除。 */
    data object MerchantCleared : TokenEvent()
    /**
     * Login-session events carry no payload. How they change TokenLink is decided by the reducer
     * that consumes them.
     */
    data object LoggedIn : TokenEvent()
    data object LoggedOut : TokenEvent()
    /** 注册成功。 */
    data object RegisterSucceeded : TokenEvent()
    /** 注册被后端拒绝。 */
    data object RegisterRejected : TokenEvent()
    /** 注册失败。 */
    data object RegisterFailed : TokenEvent()
    /** 删除成功。 */
    data object DeleteSucceeded : TokenEvent()
    /** 删除失败。 */
    data object DeleteFailed : TokenEvent()
}
