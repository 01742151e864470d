package ir.peltalio.gij_cb.resources;

public final class R {
    private R() {}

    public static final class raw {
        public static final int notife = 0x7f0a0000;

        private raw() {}
    }

    public static final class drawable {
        public static final int app_icon = 0x7f050001;
        public static final int ic_launcher = 0x7f050017;

        private drawable() {}
    }
}
