package com.melnobex.ble;

/// <summary>
/// Bluetooth LE result
/// </summary>
public enum BleResult
{
    ///<summary> The operation succeeded.</summary>
    Success,
    
    ///<summary> An operation was timed out.</summary>
    Timeout,

    ///<summary> The peripheral is not connected.</summary>
    NotConnected,

    ///<summary> The peripheral is not connectable.</summary>
    NotConnectable,

    ///<summary> Unable to connect to the peripheral.</summary>
    UnableToConnect,

    ///<summary> The peripheral connection was lost.</summary>
    ConnectionLost,

    ///<summary> The peripheral is already connected.</summary>
    ConnectionAlreadyEstablished,

    /// <summary> The operation is not supported.</summary>
    NotSupported,

    /// <summary> The authentication is insufficient.</summary>
    InsufficientAuthentication,

    /// <summary> The authorization is insufficient.</summary>
    InsufficientAuthorization,

    /// <summary> The encryption is insufficient.</summary>
    InsufficientEncryption,

    /// <summary> The operation is not permitted.</summary>
    NotPermitted,

    /// <summary> An authentication failure.</summary>
    AuthenticationFailure,

    /// <summary> An authentication key is missing.</summary>
    AuthenticationKeyMissing,

    /// <summary> No response was received for the peripheral data request.</summary>
    NoResponse,

    /// <summary> The peripheral attribute was not found.</summary>
    AttributeNotFound,

    /// <summary> The peripheral connection attempt timed out.</summary>
    ConnectionTimeout,

    /// <summary> The peripheral connection limit was exceeded.</summary>
    ConnectionLimitExceeded,

    /// <summary> Passkey entry failed.</summary>
    PasskeyEntryFailed,

    /// <summary> Pairing not supported.</summary>
    PairingNotSupported,

    /// <summary> A generic, unexpected failure.</summary>
    Failure,

    /// <summary> An unexpected exception.</summary>
    Exception,

    ///<summary> An operation was canceled.</summary>
    Canceled,
    
    ///<summary> Bluetooth is disabled.</summary>
    BluetoothDisabled,

    ///<summary> A operation is pending.</summary>
    Pending
}
