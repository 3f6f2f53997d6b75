package com.xj.gamesir.sdk;

/**
 * Receives the gamepad events of an InputInterceptor; implemented by the host app.
 */
public interface IGameSirEventListener {

    void onGamesirButtonEvent(ButtonEvent event);

    void onGamesirAxisEvent(AxisEvent event);

    void onGamesirCompositeButtonEvent(CompositeButtonEvent event);
}
