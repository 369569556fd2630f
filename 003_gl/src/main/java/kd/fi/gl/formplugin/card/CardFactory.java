/*
 * A single shared instance copies a card's field-value map into a TableValueSetter, one field per
 * map entry.
 */
package kd.fi.gl.formplugin.card;

import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.fi.gl.formplugin.card.imp.ClosePeriodCard;

/**
 * Turns cards into entry rows ready for a batch row creation.
 */
public class CardFactory {

    private static final CardFactory INSTANCE = new CardFactory();

    private CardFactory() {
    }

    public static CardFactory getInstance() {
        return INSTANCE;
    }

    public TableValueSetter createCardInfo(ClosePeriodCard card) {
        Map<String, Object> values = card.getFieldValues();
        TableValueSetter setter = new TableValueSetter();
        // Fields are added in the map's iteration order, so the setter follows the card's own
        // field order.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setter.addField(entry.getKey(), entry.getValue());
        }
        return setter;
    }
}
