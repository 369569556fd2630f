package kd.fi.gl.assistitem;

/**
 * The mapper of an assist type that has relations to other assist types: an org (internal
 * company), a business partner, and customer and supplier, which map to each other through their
 * business partner. Other types have no mapper.
 */
public class EntityRelationValueMapperFactory {

    /**
     * Only the static getMapper is meant to be used; no instances.
     */
    private EntityRelationValueMapperFactory() {
    }

    /**
     * Returns null for a null entity and for every entity not listed below, so callers must check
     * the result.
     */
    public static IEntityRelationValueMapper getMapper(String entity) {
        if (entity == null) {
            return null;
        }
        switch (entity) {
            case "bos_org":
                return new BosOrgValueMapper();
            case "bd_bizpartner":
                return new BizPartnerValueMapper();
            case "bd_customer":
                // Customer and supplier map in opposite directions, so from and to are swapped
                // between these two cases.
                return new MerchantsMapper("bd_customer", "bd_supplier");
            case "bd_supplier":
                return new MerchantsMapper("bd_supplier", "bd_customer");
            default:
                return null;
        }
    }

    private static class MerchantsMapper extends AbstractMerchantsValueMapper {

        private final String from;

        private final String to;

        MerchantsMapper(String from, String to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public String getFromMerchantsKey() {
            return from;
        }

        @Override
        public String getToMerchantsKey() {
            return to;
        }
    }
}
