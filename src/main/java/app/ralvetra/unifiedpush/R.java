package app.ralvetra.unifiedpush;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int vardum_notify = 2131231043;
        public static int vardum_notify_large = 2131231044;
    }
}
