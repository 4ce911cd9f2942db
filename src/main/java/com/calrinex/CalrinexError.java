package com.calrinex;

/**
 * エラーの種類
 *
 * None only marks a response that carries no error; callbacks never receive it.
 */
public enum CalrinexError {
    /**
     * Only marks an error-free response, so onError handlers need no case for it.
     */
    None,
    ServerFailed,
    ServerTooBusy,
    InvalidAPIParameter,
    ObjectNotFound,
    AuthFailed,
    Maintenance,
    InvalidGameToken,
    AlreadyRegistered,
    NotRegistered,
    AlreadyInvited,
    OwnCode,
    AlreadyUsed,
    NotExist,
    Uncompleted,
    NoMasterData,
    NetworkFlightMode,
    NetworkUnAvailable,
    PhoneNumberLoginWithout3G,
}
