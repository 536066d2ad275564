/*
 * Translates English interface strings into Spanish, Italian or French using one static lookup
 * table. set picks the active language from a code, and text then maps each English string into
 * that language. For each string, text tries an exact key first, then a template key that carries
 * a name through, then line-by-line translation of multi-line text, then removal of a known
 * trailing decoration before translating the rest. Anything unrecognised comes back unchanged, so
 * it stays in English. labels applies text to a whole array. The selected language is shared
 * static state, so each call to set changes the result of every later text call.
 */
package com.velbetro.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instances; every member is static, and it is used only through set, text and labels.
 */
final class UiLanguage {
  /**
   * Active language index: 0 means English, and 1, 2 and 3 mean Spanish, Italian and French. These
   * match array positions 0, 1 and 2 in STRINGS after subtracting one. It starts at 0 because of
   * the static int default, so text returns its input unchanged until set is called with a
   * supported code.
   */
  private static int language;
  /**
   * Keys are the exact English strings the interface passes in. Each value holds three
   * translations in the fixed order Spanish, Italian, French, which text indexes with language -
   * 1. A key containing "{game}" also acts as a template, and text strips the decorations "  ›", "
   * — Installed" and " — Import needed" before looking up the rest.
   */
  private static final Map<String, String[]> STRINGS = new HashMap<>();
  static {
    // Every entry must have exactly three elements in es, it, fr order. A shorter array would make
    // text throw ArrayIndexOutOfBoundsException for the later languages, and a reordered one would
    // show the wrong language.
    STRINGS.put("Home", new String[] {"Inicio", "Home", "Accueil"});
    STRINGS.put("Graphics", new String[] {"Gráficos", "Grafica", "Graphismes"});
    STRINGS.put("Controls", new String[] {"Controles", "Comandi", "Commandes"});
    STRINGS.put("Cheats", new String[] {"Trucos", "Trucchi", "Codes de triche"});
    STRINGS.put("Diagnostics", new String[] {"Diagnóstico", "Diagnostica", "Diagnostic"});
    STRINGS.put("Language", new String[] {"Idioma", "Lingua", "Langue"});
    STRINGS.put("Game language", new String[] {"Idioma del juego", "Lingua del gioco", "Langue du jeu"});
    STRINGS.put("Choose your language here. English is the default, regardless of your phone language.", new String[] {"Elige el idioma aquí. El inglés es el predeterminado, independientemente del idioma del teléfono.", "Scegli qui la lingua. L'inglese è la lingua predefinita, indipendentemente dalla lingua del telefono.", "Choisissez la langue ici. L'anglais est utilisé par défaut, quelle que soit la langue du téléphone."});
    STRINGS.put("Launcher changes immediately. Game text changes on the next Play. Original voices and videos are preserved. Some artwork and untranslated text remain in English.", new String[] {"El lanzador cambia inmediatamente. El texto del juego cambia al pulsar Jugar. Se conservan las voces y los vídeos originales. Algunas imágenes y textos siguen en inglés.", "Il launcher cambia subito. Il testo del gioco cambia al prossimo Avvio. Voci e video originali vengono conservati. Alcune immagini e testi restano in inglese.", "Le lanceur change immédiatement. Le texte du jeu change au prochain lancement. Les voix et vidéos originales sont conservées. Certains textes et images restent en anglais."});
    STRINGS.put("Exit the current game before changing language.", new String[] {"Sal del juego antes de cambiar el idioma.", "Esci dal gioco prima di cambiare lingua.", "Quittez la partie avant de changer de langue."});
    STRINGS.put("Your next race starts here.", new String[] {"Tu próxima carrera empieza aquí.", "La tua prossima gara inizia qui.", "Votre prochaine course commence ici."});
    STRINGS.put("CLASSIC CHAOS. BACK ON THE ROAD.", new String[] {"CAOS CLÁSICO. DE VUELTA A LA CARRETERA.", "IL CAOS CLASSICO TORNA IN STRADA.", "LE CHAOS CLASSIQUE REPREND LA ROUTE."});
    // This exact key wins over suffix stripping, because text checks exact matches first. "PLAY
    // ›" therefore becomes "JUGAR  ›" directly, without being split into "PLAY" plus a decoration.
    STRINGS.put("PLAY  ›", new String[] {"JUGAR  ›", "AVVIA  ›", "JOUER  ›"});
    // Template entry: text matches any value of the form "PLAY " + name + "  ›" and copies the
    // name into the translation unchanged. For example, "PLAY Splat Pack  ›" in Italian becomes
    // "AVVIA Splat Pack  ›".
    STRINGS.put("PLAY {game}  ›", new String[] {"JUGAR {game}  ›", "AVVIA {game}  ›", "JOUER {game}  ›"});
    // Template with start "Game: " and end "  ›". The length check in text stops the too-short
    // value "Game:  ›" from matching, because there the start and end overlap.
    STRINGS.put("Game: {game}  ›", new String[] {"Juego: {game}  ›", "Gioco: {game}  ›", "Jeu : {game}  ›"});
    STRINGS.put("Import game ZIP or GOG installer", new String[] {"Importar ZIP o instalador de GOG", "Importa ZIP o installer GOG", "Importer un ZIP ou un installateur GOG"});
    // This template shares the start "Import " with the one below, but the two ends differ in
    // their last character. No value can end with both, so at most one of them matches.
    STRINGS.put("Import {game} ZIP or GOG installer", new String[] {"Importar ZIP o instalador de GOG de {game}", "Importa ZIP o installer GOG di {game}", "Importer le ZIP ou l'installateur GOG de {game}"});
    // The template end here is " data to begin". A value such as "Import Carmageddon data to
    // begin" becomes, in French, "Importez les données de Carmageddon pour commencer", with the
    // name moved into the middle of the sentence.
    STRINGS.put("Import {game} data to begin", new String[] {"Importa los datos de {game} para empezar", "Importa i dati di {game} per iniziare", "Importez les données de {game} pour commencer"});
    STRINGS.put("Choose Carmageddon or Splat Pack, then select your game ZIP or supported GOG offline installer EXE. DATA, MUSIC and matching support files are found automatically. Game content is not included.", new String[] {"Elige Carmageddon o Splat Pack y selecciona un ZIP del juego o un instalador EXE sin conexión de GOG compatible. DATA, MUSIC y los archivos de soporte se detectan automáticamente. El contenido del juego no está incluido.", "Scegli Carmageddon o Splat Pack, poi seleziona lo ZIP del gioco o un installer EXE offline GOG compatibile. DATA, MUSIC e i file di supporto vengono trovati automaticamente. I contenuti del gioco non sono inclusi.", "Choisissez Carmageddon ou Splat Pack, puis un ZIP du jeu ou un installateur EXE hors ligne GOG compatible. DATA, MUSIC et les fichiers complémentaires sont détectés automatiquement. Les données du jeu ne sont pas incluses."});
    STRINGS.put("Choose game", new String[] {"Elegir juego", "Scegli gioco", "Choisir le jeu"});
    // Besides being an exact key, this entry supplies the translated suffix through textSuffix
    // when text strips " — Installed" from a longer value. For example, "Carmageddon — Installed"
    // becomes "Carmageddon — Instalado".
    STRINGS.put(" — Installed", new String[] {" — Instalado", " — Installato", " — Installé"});
    // Also looked up by textSuffix. A value ending in " — Import needed" has its leading part
    // translated separately and this translation appended.
    STRINGS.put(" — Import needed", new String[] {" — Importación necesaria", " — Importazione necessaria", " — Importation requise"});
    STRINGS.put("Importing game data… Please wait; large files can take a few minutes.", new String[] {"Importando datos… Espera; los archivos grandes pueden tardar unos minutos.", "Importazione dei dati… Attendi; i file grandi possono richiedere alcuni minuti.", "Importation des données… Patientez ; les gros fichiers peuvent prendre quelques minutes."});
    STRINGS.put("●  Ready to race", new String[] {"●  Listo para correr", "●  Pronto per la gara", "●  Prêt pour la course"});
    STRINGS.put("Storage unavailable", new String[] {"Almacenamiento no disponible", "Memoria non disponibile", "Stockage indisponible"});
    STRINGS.put("Import failed", new String[] {"Error de importación", "Importazione non riuscita", "Échec de l'importation"});
    STRINGS.put("Wait for the import to finish.", new String[] {"Espera a que termine la importación.", "Attendi il completamento dell'importazione.", "Attendez la fin de l'importation."});
    STRINGS.put("Exit the current game before switching or importing game data.", new String[] {"Sal del juego antes de cambiar o importar datos.", "Esci dal gioco prima di cambiare o importare i dati.", "Quittez la partie avant de changer de jeu ou d'importer des données."});
    STRINGS.put("No web browser is available.", new String[] {"No hay navegador disponible.", "Nessun browser disponibile.", "Aucun navigateur disponible."});
    STRINGS.put("Cancel", new String[] {"Cancelar", "Annulla", "Annuler"});
    STRINGS.put("Done", new String[] {"Listo", "Fine", "Terminé"});
    STRINGS.put("Back", new String[] {"Atrás", "Indietro", "Retour"});
    STRINGS.put("Yes", new String[] {"Sí", "Sì", "Oui"});
    // The Spanish and Italian entries equal the English key, but they must still be present.
    // Without the key, text would fall through to its final return and give back the same text
    // only by chance.
    STRINGS.put("No", new String[] {"No", "No", "Non"});
    STRINGS.put("On", new String[] {"Activado", "Attivo", "Activé"});
    STRINGS.put("Off", new String[] {"Desactivado", "Disattivo", "Désactivé"});
    // Identical strings across languages are still stored per language, so each position in the
    // array stays independent of the others.
    STRINGS.put("OK", new String[] {"Aceptar", "OK", "OK"});
    STRINGS.put("Set up your next run. Changes apply when you press Play.", new String[] {"Prepara tu próxima partida. Los cambios se aplican al pulsar Jugar.", "Prepara la prossima partita. Le modifiche si applicano premendo Avvia.", "Préparez votre prochaine partie. Les changements s'appliquent au lancement."});
    STRINGS.put("Aspect ratio", new String[] {"Relación de aspecto", "Formato dello schermo", "Format d'image"});
    STRINGS.put("4:3 — Classic", new String[] {"4:3 — Clásico", "4:3 — Classico", "4:3 — Classique"});
    STRINGS.put("16:9 — Widescreen", new String[] {"16:9 — Panorámico", "16:9 — Panoramico", "16:9 — Écran large"});
    STRINGS.put("Full screen — fit device", new String[] {"Pantalla completa — ajustar al dispositivo", "Schermo intero — adatta al dispositivo", "Plein écran — adapté à l'appareil"});
    STRINGS.put("Full screen", new String[] {"Pantalla completa", "Schermo intero", "Plein écran"});
    STRINGS.put("3D resolution", new String[] {"Resolución 3D", "Risoluzione 3D", "Résolution 3D"});
    STRINGS.put("Standard", new String[] {"Estándar", "Standard", "Standard"});
    STRINGS.put("High — sharper edges", new String[] {"Alta — bordes más definidos", "Alta — bordi più nitidi", "Élevée — contours plus nets"});
    STRINGS.put("Performance — lower resolution", new String[] {"Rendimiento — menor resolución", "Prestazioni — risoluzione ridotta", "Performances — résolution réduite"});
    STRINGS.put("3D texture filtering", new String[] {"Filtrado de texturas 3D", "Filtro texture 3D", "Filtrage des textures 3D"});
    STRINGS.put("Sharp — original textures", new String[] {"Nítido — texturas originales", "Nitido — texture originali", "Net — textures originales"});
    STRINGS.put("Smooth — bilinear textures", new String[] {"Suave — texturas bilineales", "Uniforme — texture bilineari", "Lissé — textures bilinéaires"});
    STRINGS.put("Smooth blends 3D texture colors within the game palette. Menus and HUD stay sharp. Changes apply on the next Play.", new String[] {"Suave mezcla los colores de las texturas 3D dentro de la paleta del juego. Los menús y el HUD siguen nítidos. Se aplica al próximo inicio.", "Il filtro uniforme mescola i colori delle texture 3D nella tavolozza del gioco. Menu e HUD restano nitidi. Si applica al prossimo avvio.", "Le lissage mélange les couleurs des textures 3D dans la palette du jeu. Les menus et le HUD restent nets. Il s'applique au prochain lancement."});
    STRINGS.put("Draw distance", new String[] {"Distancia de dibujado", "Distanza di visualizzazione", "Distance d'affichage"});
    STRINGS.put("Original", new String[] {"Original", "Originale", "D'origine"});
    STRINGS.put("Extended (1.5×)", new String[] {"Ampliada (1.5×)", "Estesa (1.5×)", "Étendue (1.5×)"});
    STRINGS.put("Far (2×)", new String[] {"Lejana (2×)", "Lontana (2×)", "Lointaine (2×)"});
    STRINGS.put("Frame-rate cap", new String[] {"Límite de FPS", "Limite FPS", "Limite d'images par seconde"});
    STRINGS.put("Uncapped", new String[] {"Sin límite", "Senza limite", "Sans limite"});
    STRINGS.put("The cap covers menus and races. Higher settings may reduce performance. A higher cap does not change your display’s refresh rate.", new String[] {"El límite afecta a menús y carreras. Los ajustes más altos pueden reducir el rendimiento. No cambia la frecuencia de actualización de la pantalla.", "Il limite vale per menu e gare. Impostazioni più alte possono ridurre le prestazioni. Non cambia la frequenza di aggiornamento dello schermo.", "La limite s'applique aux menus et aux courses. Des réglages plus élevés peuvent réduire les performances. Elle ne modifie pas la fréquence de l'écran."});
    STRINGS.put("Make it feel right.", new String[] {"Ajusta los controles a tu gusto.", "Adatta i comandi al tuo stile.", "Adaptez les commandes à votre style."});
    STRINGS.put("Steering · touch & left stick", new String[] {"Dirección · táctil y stick izquierdo", "Sterzo · touch e levetta sinistra", "Direction · tactile et stick gauche"});
    STRINGS.put("Analog", new String[] {"Analógica", "Analogico", "Analogique"});
    STRINGS.put("Digital", new String[] {"Digital", "Digitale", "Numérique"});
    STRINGS.put("Haptic feedback", new String[] {"Respuesta háptica", "Feedback aptico", "Retour haptique"});
    STRINGS.put("Customize touch layout  ›", new String[] {"Personalizar controles táctiles  ›", "Personalizza comandi touch  ›", "Personnaliser les commandes tactiles  ›"});
    STRINGS.put("Remap controller  ›", new String[] {"Reasignar mando  ›", "Rimappa controller  ›", "Configurer la manette  ›"});
    STRINGS.put("Move and resize touch controls in the layout editor.", new String[] {"Mueve y redimensiona los controles en el editor.", "Sposta e ridimensiona i comandi nell'editor.", "Déplacez et redimensionnez les commandes dans l'éditeur."});
    STRINGS.put("Controller mapping", new String[] {"Asignación del mando", "Mappatura controller", "Configuration de la manette"});
    STRINGS.put("Changes apply on the next Play. Return the gear stick to centre between shifts.", new String[] {"Los cambios se aplican al próximo inicio. Centra el stick entre cambios de marcha.", "Le modifiche si applicano al prossimo avvio. Riporta la levetta al centro tra un cambio e l'altro.", "Les changements s'appliquent au prochain lancement. Recentrez le stick entre les changements de rapport."});
    STRINGS.put("Steering input", new String[] {"Entrada de dirección", "Comando dello sterzo", "Commande de direction"});
    STRINGS.put("Left stick + D-pad", new String[] {"Stick izquierdo y cruceta", "Levetta sinistra e croce direzionale", "Stick gauche et croix directionnelle"});
    STRINGS.put("Left stick only", new String[] {"Solo stick izquierdo", "Solo levetta sinistra", "Stick gauche uniquement"});
    STRINGS.put("Right stick only", new String[] {"Solo stick derecho", "Solo levetta destra", "Stick droit uniquement"});
    STRINGS.put("D-pad only", new String[] {"Solo cruceta", "Solo croce direzionale", "Croix directionnelle uniquement"});
    STRINGS.put("Restore controller defaults", new String[] {"Restaurar mando predeterminado", "Ripristina comandi predefiniti", "Rétablir les commandes par défaut"});
    STRINGS.put("Back to Controls", new String[] {"Volver a Controles", "Torna ai Comandi", "Retour aux Commandes"});
    STRINGS.put("Optional single-player race helpers.", new String[] {"Ayudas opcionales para un jugador.", "Aiuti opzionali per giocatore singolo.", "Aides facultatives en solo."});
    STRINGS.put("Enable cheats", new String[] {"Activar trucos", "Attiva trucchi", "Activer les codes"});
    STRINGS.put("Invulnerability", new String[] {"Invulnerabilidad", "Invulnerabilità", "Invulnérabilité"});
    STRINGS.put("Free repairs", new String[] {"Reparaciones gratis", "Riparazioni gratuite", "Réparations gratuites"});
    STRINGS.put("Freeze race timer", new String[] {"Congelar tiempo de carrera", "Blocca il tempo di gara", "Figer le chronomètre"});
    STRINGS.put("Enable the master switch and choose your cheats. Changes apply on the next Play and last throughout each single-player race, including Splat Pack. Free repairs still require holding Repair.", new String[] {"Activa el interruptor principal y elige los trucos. Se aplican al próximo inicio durante cada carrera individual, también en Splat Pack. Para reparar gratis debes mantener Reparar.", "Attiva l'interruttore principale e scegli i trucchi. Si applicano al prossimo avvio per tutta la gara in singolo, anche in Splat Pack. Per riparare gratis tieni premuto Ripara.", "Activez l'interrupteur principal et choisissez les codes. Ils s'appliquent au prochain lancement pendant chaque course solo, y compris Splat Pack. Maintenez Réparer pour les réparations gratuites."});
    STRINGS.put("Switch off Enable cheats for normal gameplay; your selections are remembered. Races still save progress and rewards.", new String[] {"Desactiva Activar trucos para jugar normalmente; tus selecciones se conservan. El progreso y las recompensas se siguen guardando.", "Disattiva Attiva trucchi per giocare normalmente; le scelte vengono conservate. Progressi e ricompense vengono comunque salvati.", "Désactivez Activer les codes pour jouer normalement ; vos choix sont conservés. La progression et les récompenses sont toujours sauvegardées."});
    STRINGS.put("Optional tools for testing and troubleshooting.", new String[] {"Herramientas opcionales de prueba y diagnóstico.", "Strumenti opzionali per test e diagnosi.", "Outils facultatifs de test et de diagnostic."});
    STRINGS.put("Record performance diagnostics", new String[] {"Registrar diagnóstico de rendimiento", "Registra diagnostica prestazioni", "Enregistrer le diagnostic de performances"});
    STRINGS.put("Record error logs", new String[] {"Registrar errores", "Registra errori", "Enregistrer les erreurs"});
    STRINGS.put("Export diagnostics ZIP  ↑", new String[] {"Exportar diagnóstico ZIP  ↑", "Esporta diagnostica ZIP  ↑", "Exporter le diagnostic ZIP  ↑"});
    STRINGS.put("Export error logs ZIP  ↑", new String[] {"Exportar errores ZIP  ↑", "Esporta errori ZIP  ↑", "Exporter les erreurs ZIP  ↑"});
    STRINGS.put("Monitor overlay", new String[] {"Monitor en pantalla", "Monitor su schermo", "Moniteur à l'écran"});
    STRINGS.put("FPS only", new String[] {"Solo FPS", "Solo FPS", "FPS uniquement"});
    STRINGS.put("FPS + temperature", new String[] {"FPS y temperatura", "FPS e temperatura", "FPS et température"});
    STRINGS.put("No profiling sessions yet. Enable recording and start a race first.", new String[] {"No hay sesiones de rendimiento. Activa la grabación y empieza una carrera.", "Nessuna sessione di prestazioni. Attiva la registrazione e avvia una gara.", "Aucune session de performances. Activez l'enregistrement et lancez une course."});
    STRINGS.put("Diagnostics exported. Send the ZIP for analysis.", new String[] {"Diagnóstico exportado. Envía el ZIP para analizarlo.", "Diagnostica esportata. Invia lo ZIP per l'analisi.", "Diagnostic exporté. Envoyez le ZIP pour analyse."});
    STRINGS.put("Error logs exported. Share the ZIP for investigation.", new String[] {"Errores exportados. Comparte el ZIP para investigarlos.", "Errori esportati. Condividi lo ZIP per l'analisi.", "Erreurs exportées. Partagez le ZIP pour analyse."});
    STRINGS.put("Continue", new String[] {"Continuar", "Continua", "Continuer"});
    STRINGS.put("Recover car", new String[] {"Recuperar coche", "Recupera auto", "Replacer la voiture"});
    STRINGS.put("Abandon race", new String[] {"Abandonar carrera", "Abbandona gara", "Abandonner la course"});
    STRINGS.put("End game", new String[] {"Terminar partida", "Termina partita", "Terminer la partie"});
    STRINGS.put("Quit", new String[] {"Salir", "Esci", "Quitter"});
    STRINGS.put("New game", new String[] {"Nueva partida", "Nuova partita", "Nouvelle partie"});
    STRINGS.put("Network game", new String[] {"Partida en red", "Partita in rete", "Partie en réseau"});
    STRINGS.put("Load game", new String[] {"Cargar partida", "Carica partita", "Charger une partie"});
    STRINGS.put("Save game", new String[] {"Guardar partida", "Salva partita", "Sauvegarder la partie"});
    STRINGS.put("Options", new String[] {"Opciones", "Opzioni", "Options"});
    STRINGS.put("Easy", new String[] {"Fácil", "Facile", "Facile"});
    STRINGS.put("Normal", new String[] {"Normal", "Normale", "Normal"});
    STRINGS.put("Hard", new String[] {"Difícil", "Difficile", "Difficile"});
    STRINGS.put("Sound", new String[] {"Sonido", "Audio", "Son"});
    STRINGS.put("Music", new String[] {"Música", "Musica", "Musique"});
    STRINGS.put("Repair", new String[] {"Reparar", "Ripara", "Réparer"});
    STRINGS.put("Recover", new String[] {"Recuperar", "Recupera", "Replacer"});
    STRINGS.put("Accelerate", new String[] {"Acelerar", "Accelera", "Accélérer"});
    STRINGS.put("Brake / reverse", new String[] {"Frenar / marcha atrás", "Frena / retromarcia", "Freiner / marche arrière"});
    STRINGS.put("Handbrake", new String[] {"Freno de mano", "Freno a mano", "Frein à main"});
    STRINGS.put("Map", new String[] {"Mapa", "Mappa", "Carte"});
    STRINGS.put("Camera", new String[] {"Cámara", "Visuale", "Caméra"});
    STRINGS.put("Gear up", new String[] {"Subir marcha", "Marcia superiore", "Rapport supérieur"});
    STRINGS.put("Gear down", new String[] {"Bajar marcha", "Marcia inferiore", "Rapport inférieur"});
    STRINGS.put("Pause", new String[] {"Pausa", "Pausa", "Pause"});
    STRINGS.put("Restore defaults", new String[] {"Restaurar valores", "Ripristina predefiniti", "Rétablir les réglages"});
    STRINGS.put("Invulnerability on", new String[] {"Invulnerabilidad activada", "Invulnerabilità attiva", "Invulnérabilité activée"});
    STRINGS.put("Timer frozen", new String[] {"Tiempo congelado", "Tempo bloccato", "Chronomètre figé"});
    STRINGS.put("Mirror on", new String[] {"Retrovisor activado", "Specchietto attivo", "Rétroviseur activé"});
    STRINGS.put("Mirror off", new String[] {"Retrovisor desactivado", "Specchietto disattivo", "Rétroviseur désactivé"});
    STRINGS.put("Repair cost:", new String[] {"Coste de reparación:", "Costo riparazione:", "Coût de réparation :"});
    STRINGS.put("Recovery cost:", new String[] {"Coste de recuperación:", "Costo recupero:", "Coût de replacement :"});
    STRINGS.put("Recovery voucher used", new String[] {"Vale de recuperación usado", "Buono recupero utilizzato", "Bon de replacement utilisé"});
    STRINGS.put("Not enough credits", new String[] {"Créditos insuficientes", "Crediti insufficienti", "Crédits insuffisants"});
    STRINGS.put("credit", new String[] {"crédito", "credito", "crédit"});
    STRINGS.put("credits", new String[] {"créditos", "crediti", "crédits"});
    STRINGS.put("Penalty", new String[] {"Penalización", "Penalità", "Pénalité"});
    // Translations here are upper case, unlike the key. text returns the stored string as-is and
    // does not adjust case.
    STRINGS.put("Empty slot", new String[] {"LIBRE", "VUOTO", "CASE VIDE"});
    STRINGS.put("Pedestrians", new String[] {"Peatones", "Pedoni", "Piétons"});
    STRINGS.put("Opponents", new String[] {"Rivales", "Avversari", "Adversaires"});
    STRINGS.put("Lap", new String[] {"Vuelta", "Giro", "Tour"});
    STRINGS.put("Checkpoint", new String[] {"Punto de control", "Checkpoint", "Point de contrôle"});
    STRINGS.put("Bonus", new String[] {"Bonificación", "Bonus", "Bonus"});
    STRINGS.put("Time bonus", new String[] {"Bonificación de tiempo", "Bonus tempo", "Bonus de temps"});
    STRINGS.put("Wasted!", new String[] {"¡Destrozado!", "Distrutto!", "Détruit !"});
    STRINGS.put("Vulnerability returns!", new String[] {"¡Vuelves a ser vulnerable!", "Sei di nuovo vulnerabile!", "Vous êtes de nouveau vulnérable !"});
    STRINGS.put("Timer thawed out", new String[] {"El tiempo vuelve a correr", "Il tempo riprende", "Le chronomètre repart"});
    STRINGS.put("You Cheat!", new String[] {"¡Tramposo!", "Hai barato!", "Tricheur !"});
    STRINGS.put("Race completed", new String[] {"Carrera completada", "Gara completata", "Course terminée"});
    STRINGS.put("Race over", new String[] {"Fin de carrera", "Fine gara", "Fin de course"});
    STRINGS.put("Checkpoint missed", new String[] {"Punto de control perdido", "Checkpoint mancato", "Point de contrôle manqué"});
    STRINGS.put("Time added", new String[] {"Tiempo añadido", "Tempo aggiunto", "Temps ajouté"});
    STRINGS.put("Race start", new String[] {"Iniciar carrera", "Inizia gara", "Démarrer la course"});
    STRINGS.put("Change car", new String[] {"Cambiar coche", "Cambia auto", "Changer de voiture"});
    STRINGS.put("Change race", new String[] {"Cambiar carrera", "Cambia gara", "Changer de course"});
    STRINGS.put("Parts shop", new String[] {"Tienda de mejoras", "Negozio ricambi", "Boutique de pièces"});
    STRINGS.put("Start race", new String[] {"Empezar carrera", "Avvia gara", "Lancer la course"});
    STRINGS.put("Armor", new String[] {"Blindaje", "Corazza", "Blindage"});
    STRINGS.put("Power", new String[] {"Potencia", "Potenza", "Puissance"});
    STRINGS.put("Offensive", new String[] {"Ataque", "Attacco", "Attaque"});
    STRINGS.put("More options", new String[] {"Más opciones", "Altre opzioni", "Plus d'options"});
    STRINGS.put("Recover / respawn", new String[] {"Recuperar / reaparecer", "Recupera / ricomincia", "Replacer / réapparaître"});
    STRINGS.put("Camera view", new String[] {"Vista de cámara", "Visuale telecamera", "Vue caméra"});
    STRINGS.put("Accelerate · second input", new String[] {"Acelerar · segunda entrada", "Accelera · secondo comando", "Accélérer · deuxième commande"});
    STRINGS.put("Menu confirm", new String[] {"Confirmar en menú", "Conferma nel menu", "Confirmer dans le menu"});
    STRINGS.put("Menu back", new String[] {"Volver en menú", "Indietro nel menu", "Retour dans le menu"});
    STRINGS.put("Unassigned", new String[] {"Sin asignar", "Non assegnato", "Non attribué"});
    STRINGS.put("Select / Back", new String[] {"Select / Atrás", "Select / Indietro", "Select / Retour"});
    STRINGS.put("D-pad up", new String[] {"Cruceta arriba", "Croce su", "Croix haut"});
    STRINGS.put("D-pad down", new String[] {"Cruceta abajo", "Croce giù", "Croix bas"});
    STRINGS.put("D-pad left", new String[] {"Cruceta izquierda", "Croce sinistra", "Croix gauche"});
    STRINGS.put("D-pad right", new String[] {"Cruceta derecha", "Croce destra", "Croix droite"});
    STRINGS.put("Left stick left", new String[] {"Stick izquierdo hacia la izquierda", "Levetta sinistra a sinistra", "Stick gauche vers la gauche"});
    STRINGS.put("Left stick right", new String[] {"Stick izquierdo hacia la derecha", "Levetta sinistra a destra", "Stick gauche vers la droite"});
    STRINGS.put("Left stick up", new String[] {"Stick izquierdo arriba", "Levetta sinistra su", "Stick gauche vers le haut"});
    STRINGS.put("Left stick down", new String[] {"Stick izquierdo abajo", "Levetta sinistra giù", "Stick gauche vers le bas"});
    STRINGS.put("Right stick left", new String[] {"Stick derecho hacia la izquierda", "Levetta destra a sinistra", "Stick droit vers la gauche"});
    STRINGS.put("Right stick right", new String[] {"Stick derecho hacia la derecha", "Levetta destra a destra", "Stick droit vers la droite"});
    STRINGS.put("Right stick up", new String[] {"Stick derecho arriba", "Levetta destra su", "Stick droit vers le haut"});
    STRINGS.put("Right stick down", new String[] {"Stick derecho abajo", "Levetta destra giù", "Stick droit vers le bas"});
    STRINGS.put("In-game performance overlay", new String[] {"Monitor de rendimiento en el juego", "Monitor prestazioni nel gioco", "Moniteur de performances en jeu"});
    STRINGS.put("Battery temperature", new String[] {"Temperatura de batería", "Temperatura batteria", "Température de la batterie"});
    STRINGS.put("FPS + battery temperature", new String[] {"FPS y temperatura de batería", "FPS e temperatura batteria", "FPS et température de la batterie"});
    STRINGS.put("Includes the latest 12 sessions, graphics settings and battery/thermal readings. No game data. Nothing is uploaded automatically.", new String[] {"Incluye las últimas 12 sesiones, ajustes gráficos y lecturas de batería y temperatura. No incluye datos del juego. Nada se sube automáticamente.", "Include le ultime 12 sessioni, impostazioni grafiche e dati di batteria e temperatura. Nessun dato del gioco. Nulla viene caricato automaticamente.", "Inclut les 12 dernières sessions, les réglages graphiques et les mesures de batterie et de température. Aucune donnée du jeu. Aucun envoi automatique."});
    STRINGS.put("Off by default. Enable before Play. After an unexpected exit, return here and export the error ZIP. Recording is separate from performance diagnostics.", new String[] {"Desactivado por defecto. Actívalo antes de Jugar. Tras una salida inesperada, vuelve aquí y exporta el ZIP de errores. El registro es independiente del diagnóstico de rendimiento.", "Disattivo per impostazione predefinita. Attivalo prima di Avvia. Dopo un'uscita imprevista, torna qui ed esporta lo ZIP degli errori. La registrazione è separata dalla diagnostica prestazioni.", "Désactivé par défaut. Activez-le avant de jouer. Après une fermeture inattendue, revenez ici et exportez le ZIP d'erreurs. Cet enregistrement est indépendant du diagnostic de performances."});
    STRINGS.put("Keeps up to 12 bounded sessions: app errors, lifecycle events and available Android exit reports. Reports vary by Android/device. Logs may contain app messages and file paths. Nothing is uploaded automatically.", new String[] {"Conserva hasta 12 sesiones limitadas: errores, eventos y los informes de cierre de Android disponibles. Los informes varían según el dispositivo. Los registros pueden contener mensajes y rutas de archivos. Nada se sube automáticamente.", "Conserva fino a 12 sessioni limitate: errori, eventi e rapporti di chiusura Android disponibili. I rapporti variano secondo il dispositivo. I log possono contenere messaggi e percorsi di file. Nulla viene caricato automaticamente.", "Conserve jusqu'à 12 sessions limitées : erreurs, événements et rapports de fermeture Android disponibles. Les rapports varient selon l'appareil. Les journaux peuvent contenir des messages et des chemins de fichiers. Aucun envoi automatique."});
    STRINGS.put("Shared inputs trigger every assigned action. Avoid assigning gears or camera to your steering axis. Automatic shifting remains active after manual gear overrides.", new String[] {"Las entradas compartidas activan todas sus acciones. Evita asignar marchas o cámara al eje de dirección. El cambio automático sigue activo tras los cambios manuales.", "I comandi condivisi attivano tutte le azioni assegnate. Evita di assegnare marce o visuale all'asse dello sterzo. Il cambio automatico resta attivo dopo i cambi manuali.", "Une entrée partagée déclenche toutes les actions attribuées. Évitez d'affecter les rapports ou la caméra à l'axe de direction. La boîte automatique reste active après les changements manuels."});
    STRINGS.put("Defaults: left stick / D-pad steer · RT or X accelerate · LT brake/reverse · LB handbrake · Y recover · RB repair (hold) · Select map · right stick up/down gears · R3 camera · Start pause. Menus: A confirm, B back.", new String[] {"Por defecto: stick izquierdo / cruceta dirección · RT o X acelerar · LT frenar/reversa · LB freno de mano · Y recuperar · RB reparar (mantener) · Select mapa · stick derecho arriba/abajo marchas · R3 cámara · Start pausa. Menús: A aceptar, B volver.", "Predefiniti: levetta sinistra / croce sterzo · RT o X accelera · LT freno/retromarcia · LB freno a mano · Y recupera · RB ripara (tieni premuto) · Select mappa · levetta destra su/giù marce · R3 visuale · Start pausa. Menu: A conferma, B indietro.", "Par défaut : stick gauche / croix direction · RT ou X accélérer · LT freiner/reculer · LB frein à main · Y replacer · RB réparer (maintenir) · Select carte · stick droit haut/bas rapports · R3 caméra · Start pause. Menus : A confirmer, B retour."});
    STRINGS.put("No error sessions yet. Enable Record error logs, then press Play. After an unexpected exit, reopen the launcher and export here.", new String[] {"No hay sesiones de errores. Activa Registrar errores y pulsa Jugar. Tras una salida inesperada, abre el lanzador y exporta aquí.", "Nessuna sessione di errori. Attiva Registra errori e premi Avvia. Dopo un'uscita imprevista, riapri il launcher ed esporta qui.", "Aucune session d'erreurs. Activez Enregistrer les erreurs puis lancez le jeu. Après une fermeture inattendue, rouvrez le lanceur et exportez ici."});
    STRINGS.put("Mirror", new String[] {"Retrovisor", "Specchietto", "Rétroviseur"});

    // Keys are matched case- and whitespace-exactly. "Choose a car" and "Choose a car " are
    // different lookups, and only the exact form gets a translation.
    STRINGS.put("Choose a car", new String[] {"Elegir coche", "Scegli un'auto", "Choisir une voiture"});
    STRINGS.put("Enter your name", new String[] {"Introduce tu nombre", "Inserisci il nome", "Entrez votre nom"});
    // The number inside this sentence is part of the key. If the displayed text changes at all,
    // the entry no longer matches and the string stays in English.
    STRINGS.put("Drag controls to move. Tap an icon for its name. Recovery needs a 0.6 second hold.", new String[] {"Arrastra los controles para moverlos. Toca un icono para ver su nombre. Para recuperar, mantén pulsado 0.6 segundos.", "Trascina i comandi per spostarli. Tocca un'icona per vederne il nome. Il recupero richiede una pressione di 0.6 secondi.", "Faites glisser les commandes pour les déplacer. Touchez une icône pour voir son nom. Maintenez 0.6 seconde pour replacer la voiture."});
    STRINGS.put("Save", new String[] {"Guardar", "Salva", "Enregistrer"});
    STRINGS.put("Reset", new String[] {"Restablecer", "Ripristina", "Réinitialiser"});
    // Template with start "Size: " and end "%". Whatever lies between is carried through, so
    // "Size: 120%" becomes "Tamaño: 120%" in Spanish.
    STRINGS.put("Size: {game}%", new String[] {"Tamaño: {game}%", "Dimensione: {game}%", "Taille : {game}%"});
    STRINGS.put("Mirrored", new String[] {"Invertido", "Speculare", "Inversé"});
    STRINGS.put("Controls saved", new String[] {"Controles guardados", "Comandi salvati", "Commandes enregistrées"});
    STRINGS.put("Steering", new String[] {"Dirección", "Sterzo", "Direction"});
    STRINGS.put("Drag any control", new String[] {"Arrastra un control", "Trascina un comando", "Faites glisser une commande"});
    STRINGS.put("Keep controls apart", new String[] {"Separa los controles", "Tieni separati i comandi", "Écartez les commandes"});
    STRINGS.put("Separate the overlapping controls before saving", new String[] {"Separa los controles superpuestos antes de guardar", "Separa i comandi sovrapposti prima di salvare", "Séparez les commandes superposées avant de sauvegarder"});
    // A separate short key from "High — sharper edges". A caller that passes only the short word
    // needs this entry, because text does not split on " — " except for the two listed
    // decorations.
    STRINGS.put("High", new String[] {"Alta", "Alta", "Élevée"});
    STRINGS.put("Performance", new String[] {"Rendimiento", "Prestazioni", "Performances"});
    // Short form alongside "Extended (1.5×)". Each form is translated only if the caller passes
    // exactly that form.
    STRINGS.put("Extended", new String[] {"Ampliada", "Estesa", "Étendue"});
    STRINGS.put("Far", new String[] {"Lejana", "Lontana", "Lointaine"});
  }

  /**
   * Maps any input to one of "es", "it", "fr" or "en". The check is case-sensitive, so "ES",
   * "es-ES" and null all become "en", because "es".equals(null) is false.
   */
  static String normalize(String code) {
    // The literal codes sit on the left of equals, so a null code gives "en" instead of throwing.
    return "es".equals(code) || "it".equals(code) || "fr".equals(code) ? code : "en";
  }

  /**
   * Changes the language for every later text and labels call, since the index is a single static
   * field. Strings already returned are not updated.
   */
  static void set(String code) {
    // Normalising first means set never throws on null or unknown codes. They simply select
    // English.
    String safe = normalize(code);
    // Chooses the index in the same es, it, fr order as the arrays in STRINGS. For example,
    // set("it") stores 2, and text then reads element 1 of each entry.
    language = "es".equals(safe) ? 1 : "it".equals(safe) ? 2 : "fr".equals(safe) ? 3 : 0;
  }

  /**
   * Returns the translation for the current language, or the input unchanged when no rule applies.
   * The steps run in a fixed order: exact key, template key, multi-line split, then trailing
   * decoration. Recursive calls for lines and stripped prefixes go through the same steps again.
   */
  static String text(String value) {
    // English needs no lookup and null has nothing to translate. Returning here also guarantees
    // that every later language - 1 index is 0, 1 or 2.
    if (language == 0 || value == null) return value;
    // A HashMap lookup by the full English string; keys are compared with String.equals.
    String[] exact = STRINGS.get(value);
    // An exact hit also covers template keys whose literal text contains "{game}". These return
    // the translation with the placeholder left in place.
    if (exact != null) return exact[language - 1];
    // Keys containing "{game}" act as templates; the matched part is carried into the translation.
    for (Map.Entry<String, String[]> entry : STRINGS.entrySet()) {
      String key = entry.getKey();
      // Template keys contain "{game}" once, so indexOf finds the only occurrence.
      int marker = key.indexOf("{game}");
      // Plain keys are skipped here; they only matter for exact lookups and textSuffix.
      if (marker < 0) continue;
      // The literal text before the placeholder, for example "Size: " for "Size: {game}%".
      String start = key.substring(0, marker);
      // The offset 6 is the length of "{game}", so this gives the literal text after the
      // placeholder, for example "%".
      String end = key.substring(marker + 6);
      // The length test stops the start and end from overlapping. "Game:  ›" starts with "Game: "
      // and ends with "  ›", but its 8 characters are fewer than 6 + 3. Without the test,
      // substring(6, 5) below would throw StringIndexOutOfBoundsException.
      if (value.startsWith(start) && value.endsWith(end) && value.length() >= start.length() + end.length()) {
        // Takes the part between start and end, which may be empty. "PLAY   ›" (start "PLAY ", end
        // "  ›") yields an empty name.
        String game = value.substring(start.length(), value.length() - end.length());
        // Replaces every "{game}" in the translation; each stored translation has exactly one. The
        // carried text is inserted as-is and is not translated.
        return entry.getValue()[language - 1].replace("{game}", game);
      }
    }
    // This runs after the template search, so a multi-line value that fits a template as a whole
    // is handled as one piece, and any newlines stay in the carried name.
    if (value.contains("\n")) {
      // The limit -1 keeps trailing empty strings. "Done\n" splits into ["Done", ""], and joining
      // restores the final newline.
      String[] lines = value.split("\n", -1);
      // Each line goes through the full text logic, including templates and suffix stripping.
      // Lines without newlines never reach this branch again, so the recursion stops after one
      // level.
      for (int i = 0; i < lines.length; i++) lines[i] = text(lines[i]);
      // Lines that match no rule come back unchanged, so partly translated blocks keep their
      // untranslated lines in English.
      return String.join("\n", lines);
    }
    // Translate the text and a known trailing decoration separately.
    for (String suffix : new String[] {"  ›", " — Installed", " — Import needed"}) {
      // Suffixes are tried in the listed order and only the first match is stripped. The remaining
      // prefix goes through text again, so "X — Installed  ›" loses "  ›", then " — Installed",
      // and becomes "X — Instalado  ›". "  ›" has no entry of its own, so it is appended
      // unchanged.
      if (value.endsWith(suffix)) return text(value.substring(0, value.length() - suffix.length())) + textSuffix(suffix);
    }
    // No rule applied, so the English text is returned unchanged rather than an error or marker.
    return value;
  }
  /**
   * Looks up only the decoration text. It is called only from text after the English check, so
   * language is at least 1 here.
   */
  private static String textSuffix(String value) {
    // For "  ›" there is no key, so translated is null.
    String[] translated = STRINGS.get(value);
    // An unknown suffix is kept verbatim, which lets the arrow decoration pass through in every
    // language.
    return translated == null ? value : translated[language - 1];
  }

  /**
   * Returns a new array and leaves the caller's array unmodified. A null array throws
   * NullPointerException at clone, while null elements stay null because text returns null for
   * them.
   */
  static String[] labels(String[] values) {
    // A shallow copy is enough, since only element references are replaced and the strings
    // themselves are immutable.
    String[] result = values.clone();
    // Each element is translated independently with the current language, in array order, so
    // positions in the result match positions in the input.
    for (int i = 0; i < result.length; i++) result[i] = text(result[i]);
    // Every element has been through text, so unrecognised labels come back unchanged in English.
    return result;
  }
}
