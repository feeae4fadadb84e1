/*
 * Builds an AdaptiveBoxExchange when the settings ask for OK detection, and otherwise returns
 * null.
 */
package com.box.exchange;

public class BoxExchangeFactory {
    public static IAdaptiveBoxExchange getBoxExchange(BoxExchangeSettings settings) {
        return (settings.getCommonSettings().getDetectionType() != BoxExchangeSettings.DetectionType.OK) ? null :
                new AdaptiveBoxExchange(settings);
    }
}
