/*
 * Event category enum whose display name is a translation key, resolved at call time through a
 * lazily fetched Translator.
 */
package com.valdador.businesstrip.event.category;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

public enum EventCategory implements Category {

    BUSINESS_TRIP("businesstrip.event.category.businessstrip");

    private static Translator translator;

    private String name;

    EventCategory(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        // The translator is looked up on first use and then cached in the static field shared by
        // every constant.
        if (null == translator) {
            translator = Translators.get(EventCategory.class);
        }
        return translator.getMessage(this.name);
    }

}
