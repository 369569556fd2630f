// Stand-in for the platform type kd.bos.isv.ISVService: not the real platform, only what the general ledger calls.
package kd.bos.isv;

public interface ISVService {
    static ISVInfo getISVInfo() {
        return ISVInfo.CURRENT;
    }

    class ISVInfo {
        static volatile ISVInfo CURRENT = new ISVInfo(System.getProperty("isv.id", ""), System.getProperty("isv.name", ""));
        private final String id;
        private final String name;

        public ISVInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public static void setCurrent(ISVInfo info) {
            CURRENT = info;
        }
    }
}
