package app.cache;

/**
 * App-wide local broadcast events; the name is the broadcast action.
 */
public enum AppEvent {
    SessaoExpirada
}
