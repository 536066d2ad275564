/*
 * Checks that the launcher opens on its home screen in English and, once "es" is stored under the
 * launcher's language key, opens in Spanish.
 */
package com.velbetro.android;

import static org.junit.Assert.assertTrue;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test public void startsOnHomeInTheStoredLanguage() throws Exception {
        List<String> english = Screen.texts(Screen.launch());
        assertTrue(english.toString(), english.containsAll(List.of("Home", "Graphics", "Controls",
                "Diagnostics", "Language", "CLASSIC CHAOS. BACK ON THE ROAD.", "Your next race starts here.")));

        // The stored language is written before the second launch, so the new activity must read
        // it at start-up.
        Screen.preferences("launcher").edit().putString("language", "es").commit();
        List<String> spanish = Screen.texts(Screen.launch());
        assertTrue(spanish.toString(), spanish.containsAll(List.of("Inicio", "Gráficos",
                "CAOS CLÁSICO. DE VUELTA A LA CARRETERA.", "Tu próxima carrera empieza aquí.")));
    }
}
