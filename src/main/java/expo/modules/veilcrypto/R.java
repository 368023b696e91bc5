package expo.modules.veilcrypto;

public final class R {
    private R() {}
}
