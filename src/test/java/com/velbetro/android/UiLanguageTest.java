/*
 * Checks UiLanguage translation of English interface text: "es-ES" leaves text unchanged while
 * "es" translates it, placeholders and trailing arrows survive, and labels translates into a new
 * array.
 */
package com.velbetro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class UiLanguageTest {
    /**
     * Restores English after each test, because the language set through UiLanguage.set is static
     * state that later tests would inherit.
     */
    @After public void english() {
        UiLanguage.set("en");
    }

    @Test public void stepsRunInTheirOrder() {
        UiLanguage.set("es-ES");
        assertEquals("Home", UiLanguage.text("Home"));
        UiLanguage.set("es");
        assertEquals("Inicio", UiLanguage.text("Home"));
        assertEquals("JUGAR {game}  ›", UiLanguage.text("PLAY {game}  ›"));
        assertEquals("Juego: Splat Pack  ›", UiLanguage.text("Game: Splat Pack  ›"));
        // Each line is translated on its own; unknown and empty lines pass through unchanged.
        assertEquals("Inicio\nunknown\nGuardar\n\n", UiLanguage.text("Home\nunknown\nSave\n\n"));
        assertEquals("Elegir juego — Instalado", UiLanguage.text("Choose game — Installed"));
        assertEquals("Splat Pack  ›", UiLanguage.text("Splat Pack  ›"));
        UiLanguage.set("fr");
        String[] english = {"Home", null};
        assertArrayEquals(new String[] {"Accueil", null}, UiLanguage.labels(english));
        // The input array stays English, and null entries stay null.
        assertEquals("Home", english[0]);
    }
}
