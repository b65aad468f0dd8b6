/*
 * Holds the game's on-screen text for six languages as public static tables of StringBuffer, and
 * has no methods: callers read an entry straight from a field by array index. The language order
 * is set by the first table, English, French, German, Spanish, Italian and Czech at indices 0 to
 * 5. Every per-language one-dimensional table follows that order, so table[lang] gives the text
 * for the current language. Every two-dimensional table is indexed language first, as
 * table[lang][item]. No field is final and no value is copied on read, so the arrays and their
 * mutable buffers are state shared by every piece of code that reads them.
 */
package unnamed;

/**
 * Declared final so no subclass can add or shadow tables; since every member is static, no
 * instance is needed and all reads go through the class name.
 */
public final class LocalizedStrings
{
	
	/**
	 * The position of each name here fixes the language index used by every other table: 0
	 * English, 1 French, 2 German, 3 Spanish, 4 Italian, 5 Czech. Adding or reordering a language
	 * means changing the same position in every table below. Otherwise table[lang] returns text in
	 * the wrong language, or throws ArrayIndexOutOfBoundsException once lang goes past the end of
	 * a shorter table.
	 */
	private static StringBuffer[] languageNames = new StringBuffer[]
	{
		new StringBuffer("ENGLISH"),
		new StringBuffer("FRANÇAIS"),
		new StringBuffer("DEUTSCH"),
		new StringBuffer("ESPAÑOL"),
		new StringBuffer("ITALIANO"),
		new StringBuffer("CZECH")
	};
	
	/**
	 * Back label per language, read as backButtons[lang]. Because both the array and its buffers
	 * are mutable, an in-place edit such as setLength or append changes the label for every later
	 * reader, not just the caller.
	 */
	public static StringBuffer[] backButtons = new StringBuffer[]
	{
		new StringBuffer("Back"),
		new StringBuffer("Retour"),
		new StringBuffer("Zurück"),
		new StringBuffer("Volver"),
		new StringBuffer("Prec."),
		new StringBuffer("Zpět")
	};
	
	private static StringBuffer[] getButtons = new StringBuffer[]
	{
		new StringBuffer("Get"),
		new StringBuffer("Get"),
		new StringBuffer("Get"),
		new StringBuffer("Get"),
		new StringBuffer("Get"),
		new StringBuffer("Get")
	};
	
	private static StringBuffer[] priceLabels = new StringBuffer[]
	{
		new StringBuffer("Cena"),
		new StringBuffer("Cena"),
		new StringBuffer("Cena"),
		new StringBuffer("Cena"),
		new StringBuffer("Cena"),
		new StringBuffer("Cena")
	};
	
	public static StringBuffer[] okButtons = new StringBuffer[]
	{
		new StringBuffer("Ok"),
		new StringBuffer("Ok"),
		new StringBuffer("Ok"),
		new StringBuffer("Ok"),
		new StringBuffer("OK"),
		new StringBuffer("Ok")
	};
	
	public static StringBuffer[] levelCompletedMessages = new StringBuffer[]
	{ 
		new StringBuffer("level completed!"),
		new StringBuffer("niveau terminé\u00a0!"),
		new StringBuffer("Stufe beendet!"),
		new StringBuffer("¡Nivel completado!"),
		new StringBuffer("livello completato"),
		new StringBuffer("úroveň dokončena!")
	};
	
	/**
	 * First half of a two-part hint whose second half is gravityHints at the same index. The
	 * halves only read as a sentence together: for Spanish, index 3 gives "Pulsa abajo para"
	 * followed by "usar la gravedad". The Italian entry keeps a trailing space as part of its
	 * text.
	 */
	public static StringBuffer[] pressDownHints = new StringBuffer[]
	{
		new StringBuffer("press down"),
		new StringBuffer("Appuie sur bas"),
		new StringBuffer("Nach unten"),
		new StringBuffer("Pulsa abajo para"),
		new StringBuffer("premi giù per "),
		new StringBuffer("tlačítkem dolů")
	};
	
	/**
	 * Second half of the hint started by pressDownHints. Both tables must be edited at the same
	 * index together, or one language ends up with half of an old sentence joined to half of a new
	 * one.
	 */
	public static StringBuffer[] gravityHints = new StringBuffer[]
	{ 
		new StringBuffer("to use gravity"),
		new StringBuffer("pour utiliser gravité"),
		new StringBuffer("für Gravitation"),
		new StringBuffer("usar la gravedad"),
		new StringBuffer("usare la gravità"),
		new StringBuffer("použijete gravitaci")
	};
	
	/**
	 * Each entry embeds \n\n between the greeting and the sentence, so it holds two lines of text
	 * with an empty one between them. The same layout appears in the reminder inside
	 * confirmMessages and in gameFinishedMessages and allLevelsCompletedMessages.
	 */
	public static StringBuffer[] highscoreMessages = new StringBuffer[]
	{ 
		new StringBuffer("Congratulations!\n\nYou have got a new highscore!"),
		new StringBuffer("Félicitations\u00a0!\n\nTu as un nouveau meilleur score\u00a0!"),
		new StringBuffer("Glückwunsch!\n\nDu hast einen neuen Highscore!"),
		new StringBuffer("¡Felicidades!\n\n¡Has conseguido una nueva máxima puntuación!"),
		new StringBuffer("Complimenti!\n\nHai ottenuto un nuovo record!"),
		new StringBuffer("Blahopřejeme!\n\nVytvořili jste nové nejvyšší skóre!")
	};
	
	/**
	 * Prompt for a player name, one per language, shorter than the hint in changeLetterHints that
	 * goes with letter entry.
	 */
	public static StringBuffer[] enterNamePrompts = new StringBuffer[]
	{
		new StringBuffer("Enter your name"),
		new StringBuffer("Saisis ton nom"),
		new StringBuffer("Namen eingeben"),
		new StringBuffer("Escribe tu nombre"),
		new StringBuffer("Digita il tuo nome"),
		new StringBuffer("Zadejte jméno")
	};

	/**
	 * Most entries break into two lines with one \n. The French entry has no \n and is one long
	 * line, and the German entry keeps a space before its \n. So the number of lines produced by
	 * splitting on newlines is not the same for every language.
	 */
	public static StringBuffer[] changeLetterHints = new StringBuffer[]
	{
		new StringBuffer("Press up or down\nto change letter"),
		new StringBuffer("Appuie sur haut/bas pour changer de lettre"),
		new StringBuffer("Mit Hoch/Runter \nBuchstaben ändern"),
		new StringBuffer("Pulsa arriba o abajo\npara cambiar la letra"),
		new StringBuffer("Premi su o giù\nper cambiare lettera"),
		new StringBuffer("Tlačítkem nahoru nebo dolů\nzměníte písmeno")
	};

	/**
	 * Clear label per language; the Italian entry is the abbreviation "Canc." rather than a full
	 * word.
	 */
	public static StringBuffer[] clearButtons = new StringBuffer[]
	{
		new StringBuffer("Clear"),
		new StringBuffer("Effacer"),
		new StringBuffer("Löschen"),
		new StringBuffer("Borrar"),
		new StringBuffer("Canc."),
		new StringBuffer("Vymazat")
	};
	
	public static StringBuffer[] scoreLabels = new StringBuffer[]
	{
		new StringBuffer("Score:"),
		new StringBuffer("Score\u00a0:"),
		new StringBuffer("Score:"),
		new StringBuffer("Puntos:"),
		new StringBuffer("Punti:"),
		new StringBuffer("Skóre:")
	};
	
	/**
	 * Title text for level choice, one per language, kept in the same case as the source wording.
	 */
	public static StringBuffer[] chooseLevelTitles = new StringBuffer[]
	{
		new StringBuffer("choose level"),
		new StringBuffer("choix de niveau"),
		new StringBuffer("Stufe wählen"),
		new StringBuffer("Elegir nivel"),
		new StringBuffer("scegli livello"),
		new StringBuffer("vybrat úroveň")
	};
	
	/**
	 * Six questions or notices per language, in the same order in every row: clear high scores,
	 * enable music, two progress-loss warnings, quit, and a reminder about the settings menu.
	 * Indices 2 and 3 hold identical wording in every row, so either index shows the same text.
	 * For example, confirmMessages[2][4] is the German "Spiel wirklich beenden?". Any item added
	 * must go at the same position in all six rows to keep the item index valid for every
	 * language.
	 */
	public static StringBuffer[][] confirmMessages = new StringBuffer[][]
		{
			{
				new StringBuffer("do you really want to clear high scores?"),
				new StringBuffer("do you want to enable music?"),
				new StringBuffer("your current progress will be lost. do you want to continue?"),
				new StringBuffer("your current progress will be lost. do you want to continue?"),
				new StringBuffer("do you really want to quit?"),
				new StringBuffer("Remember:\n\nyou can always change the difficulty level and screen orientation from the settings menu")
			},
			{
				new StringBuffer("effacer les meilleurs scores\u00a0?"),
				new StringBuffer("activer la musique\u00a0?"),
				new StringBuffer("le jeu en cours sera perdu. continuer\u00a0?"),
				new StringBuffer("le jeu en cours sera perdu. continuer\u00a0?"),
				new StringBuffer("veux-tu vraiment quitter\u00a0?"),
				new StringBuffer("Astuce\u00a0:\n\nle niveau de difficulté et l'orientation de l'écran peuvent être modifiés dans le menu paramètres")
			},
			{
				new StringBuffer("Highscores wirklich löschen?"),
				new StringBuffer("Musik anstellen?"),
				new StringBuffer("Dein Spielstand geht dann verloren. Trotzdem weiter?"),
				new StringBuffer("Dein Spielstand geht dann verloren. Trotzdem weiter?"),
				new StringBuffer("Spiel wirklich beenden?"),
				new StringBuffer("Hinweis:\n\nSchwierigkeit und Bildschirmausrichtung kannst du jederzeit im Einstellungsmenü ändern")
			},
			{
				new StringBuffer("¿Quieres borrar las máximas puntuaciones?"),
				new StringBuffer("¿Quieres activar la música?"),
				new StringBuffer("Tu progreso actual se perderá. ¿Quieres continuar?"),
				new StringBuffer("Tu progreso actual se perderá. ¿Quieres continuar?"),
				new StringBuffer("¿Seguro que quieres salir?"),
				new StringBuffer("Recuerda:\n\nPuedes cambiar el nivel de dificultad y la orientación de la pantalla en el menú de configuración en cualquier momento")
			},
			{
				new StringBuffer("cancellare tutti i record?"),
				new StringBuffer("attivare la musica?"),
				new StringBuffer("la partita non verrà salvata. Continuare?"),
				new StringBuffer("la partita non verrà salvata. Continuare?"),
				new StringBuffer("abbandonare?"),
				new StringBuffer("Ricorda:\n\ndal menu delle impostazioni è sempre possibile cambiare il livello di difficoltà e l'orientamento dello schermo")
			},
			{
				new StringBuffer("opravdu chcete vymazat nejvyšší skóre?"),
				new StringBuffer("chcete zapnout hudbu?"),
				new StringBuffer("aktuální postup bude ztracen. chcete pokračovat?"),
				new StringBuffer("aktuální postup bude ztracen. chcete pokračovat?"),
				new StringBuffer("opravdu chcete hru ukončit?"),
				new StringBuffer("Pamatujte si:\n\núroveň obtížnosti a orientaci obrazovky můžete kdykoli změnit v nabídce nastavení")
			}
		};
	
	/**
	 * Affirmative answer per language; noButtons holds the negative answer at the same language
	 * index.
	 */
	public static StringBuffer[] yesButtons = new StringBuffer[]
	{
		new StringBuffer("Yes"),
		new StringBuffer("Oui"),
		new StringBuffer("Ja"),
		new StringBuffer("Sí"),
		new StringBuffer("Sì"),
		new StringBuffer("Ano")
	};
	
	/**
	 * Negative answer per language, paired by index with yesButtons. English, Spanish and Italian
	 * share the same word, but each is its own buffer.
	 */
	public static StringBuffer[] noButtons = new StringBuffer[]
	{
		new StringBuffer("No"),
		new StringBuffer("Non"),
		new StringBuffer("Nein"),
		new StringBuffer("No"),
		new StringBuffer("No"),
		new StringBuffer("Ne")
	};
	
	/**
	 * Stand-alone greeting per language. The same words also open each highscoreMessages entry,
	 * but they are separate buffers, so editing one leaves the other unchanged.
	 */
	public static StringBuffer[] congratulationsTitles = new StringBuffer[]
	{
		new StringBuffer("congratulations!"),
		new StringBuffer("Félicitations\u00a0!"),
		new StringBuffer("Glückwunsch!"),
		new StringBuffer("¡Felicidades!"),
		new StringBuffer("complimenti!"),
		new StringBuffer("blahopřejeme!")
	};
	
	/**
	 * In most languages the mode name in this text repeats the wording of mainMenuItems[lang][2].
	 * Renaming the arcade mode therefore means editing both tables.
	 */
	public static StringBuffer[] gameFinishedMessages = new StringBuffer[]
	{
		new StringBuffer("you have finished the game.\n\nNow you may want to play arcade mode and beat the scores!"),
		new StringBuffer("tu as terminé le jeu.\n\nTu peux maintenant t'essayer au mode arcade et améliorer tes scores\u00a0!"),
		new StringBuffer("Du hast das Spiel beendet.\n\nJetzt kannst du im Arcade-Modus spielen und Punktsieger werden!"),
		new StringBuffer("Has terminado el juego.\n\nAhora puedes jugar en modo arcade y batir las máximas puntuaciones."),
		new StringBuffer("hai completato la partita.\n\nOra prova a giocare nella modalità arcade e a battere i record!"),
		new StringBuffer("dokončili jste hru.\n\nNyní si můžete zahrát arkádový režim a překonat skóre!")
	};
	
	/**
	 * Like gameFinishedMessages, but it refers to the adventure mode named at
	 * mainMenuItems[lang][1]; the greeting and the follow-up sentence are again split by \n\n.
	 */
	public static StringBuffer[] allLevelsCompletedMessages = new StringBuffer[]
	{
		new StringBuffer("you have completed all levels available at this time.\n\nYou can unlock more by playing adventure mode!"),
		new StringBuffer("tu as terminé tous les niveaux disponibles.\n\nTu peux en déverrouiller de nouveaux en jouant en mode aventure\u00a0!"),
		new StringBuffer("Du hast alle bestehenden Level geschafft.\n\nIm Adventure-Modus kannst du weitere freischalten!"),
		new StringBuffer("Has completado todos los niveles disponibles hasta ahora.\n\nPuedes desbloquear más jugando en modo aventura."),
		new StringBuffer("hai completato tutti i livelli disponibili.\n\nScopri molto altro giocando in modalità adventure!"),
		new StringBuffer("dokončili jste všechny úrovně, které jsou nyní k dispozici.\n\nDalší lze odemknout tak, že budete hrát v režimu dobrodružství!")
	};
	
	/**
	 * Each row is one language's credit roll, read in order. The first row has 16 entries and each
	 * other row has 12, so code stepping through a roll must stop at creditsTexts[lang].length
	 * rather than a fixed count. After the title and the version line, most entries come in pairs:
	 * a role label followed by the name it credits. Inserting a single entry shifts every later
	 * pair out of step.
	 */
	public static StringBuffer[][] creditsTexts = new StringBuffer[][]
	{
		{
			new StringBuffer("breakquest"),
			new StringBuffer("mobile version"),
			new StringBuffer("published by"),
			new StringBuffer("acme publishing"),
			new StringBuffer("..."),
			new StringBuffer("publisher.example"),
			new StringBuffer("developed by"),
			new StringBuffer("pixel foundry"),
			new StringBuffer("licensed by"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("original concept"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("original music"),
			new StringBuffer("tone lab"),
			new StringBuffer("music remixed by"),
			new StringBuffer("john doe")
		},
		{
			new StringBuffer("breakquest"),
			new StringBuffer("version mobile"),
			new StringBuffer("copyright 2007"),
			new StringBuffer("pixel foundry"),
			new StringBuffer("sous une licence"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("concept original"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("musique originale"),
			new StringBuffer("tone lab"),
			new StringBuffer("remix musique"),
			new StringBuffer("john doe")			
		},	
		{
			new StringBuffer("breakquest"),
			new StringBuffer("Handy-Version"),
			new StringBuffer("copyrights 2007"),
			new StringBuffer("pixel foundry"),
			new StringBuffer("Lizenz von"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("Originalkonzept"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("Originalmusik"),
			new StringBuffer("tone lab"),
			new StringBuffer("Remix von"),
			new StringBuffer("john doe")
		},	
		{
			new StringBuffer("breakquest"),
			new StringBuffer("versión móvil"),
			new StringBuffer("copyrights 2007"),
			new StringBuffer("pixel foundry"),
			new StringBuffer("licencia de"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("concepto original"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("música original"),
			new StringBuffer("tone lab"),
			new StringBuffer("mezcla musical"),
			new StringBuffer("john doe")
		},	
		{
			new StringBuffer("breakquest"),
			new StringBuffer("versione mobile"),
			new StringBuffer("copyright 2007"),
			new StringBuffer("pixel foundry"),
			new StringBuffer("licenza di"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("idea originale"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("musica originale"),
			new StringBuffer("tone lab"),
			new StringBuffer("remixaggio di"),
			new StringBuffer("john doe")
		},	
		{
			new StringBuffer("breakquest"),
			new StringBuffer("mobilní verze"),
			new StringBuffer("copyright 2007"),
			new StringBuffer("pixel foundry"),
			new StringBuffer("licence od"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("původní koncept"),
			new StringBuffer("blue orchard studio"),
			new StringBuffer("původní hudba"),
			new StringBuffer("tone lab"),
			new StringBuffer("remix hudby"),
			new StringBuffer("john doe")			
		}
	};
	
	/**
	 * Help label per language; the Czech entry is the longest of the six.
	 */
	public static StringBuffer[] helpButtons = new StringBuffer[]
	{
		new StringBuffer("Help"),
		new StringBuffer("Aide"),
		new StringBuffer("Hilfe"),
		new StringBuffer("Ayuda"),
		new StringBuffer("Guida"),
		new StringBuffer("Nápověda")
	};
	
	/**
	 * Column 0 holds the heading for the key list and column 1 the heading for the powerup list,
	 * in every row. The key text itself is controlsHelpTexts[lang] and the powerup list is
	 * powerupNames[lang].
	 */
	public static StringBuffer[][] controlsHelpLabels = new StringBuffer[][]
	 {
          {new StringBuffer("Keys"), new StringBuffer("Powerups")},
          {new StringBuffer("Touches"), new StringBuffer("Bonus")},
          {new StringBuffer("Tasten"), new StringBuffer("Powerups")},
          {new StringBuffer("Teclas"), new StringBuffer("Mejoras")},
          {new StringBuffer("Tasti"), new StringBuffer("Powerup")},
          {new StringBuffer("Tlačítka"), new StringBuffer("Vylepšení")}
	 };
	
	/**
	 * One long string per language, built by compile-time concatenation. Each control is a key
	 * line followed by its action and then a blank line. The French entry splits some actions over
	 * two lines, so its line count differs from the others: "déplacer le vaisseau" and "vers la
	 * gauche" are two lines for one action. The English entry spells the pound and star keys as
	 * words, while most others use the # and * symbols.
	 */
	public static StringBuffer[] controlsHelpTexts = new StringBuffer[]
 	{
		new StringBuffer(   "left, 8\n" +
							"move ship left\n\n" +
							"right, 2\n" +
							"move ship right\n\n" +
							"down, 6\n" +
							"use gravity\n\n" +
							"fire\n" +
							"release ball\n\n" +
							"0\n" +
			        		"release second ball\n\n" +
							"pound\n" +
							"pause\n\n" +
						    "star\n" +
						    "switch music on and off\n\n" +
							"soft keys\n" +
							"exit to menu"),

		new StringBuffer(   "gauche, 8\n" +
							"déplacer le vaisseau\n" +
							"vers la gauche\n\n" +
							"droite, 2\n" +
							"déplacer le vaisseau\n" +
							"vers la droite\n\n" +
							"bas, 6\n" +
							"utiliser la gravité\n\n" +
							"tir\n" +
							"lancer la balle\n\n" +
							"0\n" +
		        			"lancer la deuxième\n" +
							"balle \n\n" +
							"#\n" +
							"pause\n\n" +
							"*\n" +
							"activer/désactiver\n" +
							"la musique\n\n" +
							"touches de sélection \n" +
							"quitter vers le menu"),

        new StringBuffer(   "links, 8\n" +
							"Schiff nach links\n\n" +
							"rechts, 2\n" +
							"Schiff nach rechts\n\n" +
							"runter, 6\n" +
							"Gravitation\n\n" +
							"Feuer\n" +
							"Ball aktivieren\n\n" +
							"0\n" +
							"2. Ball aktivieren\n\n" +
							"#\n" +
							"Pause\n\n" +
						    "Stern\n" +
						    "Musik ein und aus\n\n" +
							"Softkeys\n" +
							"Zurück zum Menü"),
							
         new StringBuffer(  "izquierda, 8\n" +
							"mover nave a izq.\n\n" +
							"derecha, 2\n" +
							"mover nave a der.\n\n" +
							"abajo, 6\n" +
							"usar gravedad\n\n" +
							"fuego\n" +
							"soltar bola\n\n" +
							"0\n" +
							"soltar 2ª bola \n\n" +
							"#\n" +
							"pausa\n\n" +
							"asterisco\n" +
						    "música sí/no\n\n" +
							"teclas selección\n" +
							"salir al menú"),
							
         new StringBuffer(  "sinistra, 8\n" +
							"muovi a sinistra\n\n" +
							"destra, 2\n" +
							"muovi a destra\n\n" +
							"basso, 6\n" +
							"usa gravità\n\n" +
							"fuoco\n" +
							"rilascia palla\n\n" +
							"0\n" +
							"rilascia 2° palla\n\n" +
							"#\n" +
							"pausa\n\n" +
							"*\n" +
						    "musica on/off\n\n" +
							"softkey\n" +
							"torna a menu"),
							
         new StringBuffer(   "doleva, 8\n" +
							 "pohyb lodi doleva\n\n" +
							 "doprava, 2\n" +
							 "pohyb lodi doprava\n\n" +
							 "dolů, 6\n" +
							 "použití gravitace\n\n" +
					         "střelba\n" +
					         "uvolnění koule\n\n" +
						     "0\n" +
						     "uvolnění 2. koule\n\n" +
						     "#\n" +
						     "pozastavení\n\n" +
							 "hvězdička\n" +
							 "zapnutí a vypnutí hudby\n\n"+
							 "kontextová tlačítka\n" +
							 "odchod do nabídky")
	};
	
	/**
	 * Each language row holds 41 powerup names in the same order, so one powerup index names the
	 * same effect in every language. For example, index 30 is "Fireball" in row 0 and "Boule de
	 * feu" in row 1. A new powerup must be inserted at the same index in all six rows, or every
	 * later name in the shorter rows shifts by one.
	 */
	public static StringBuffer[][] powerupNames = new StringBuffer[][]
	{
		{
			new StringBuffer("Drunk engine"),
			new StringBuffer("Drunk ball"),
			new StringBuffer("High octane fuel"),
			new StringBuffer("Low octane fuel"),
			new StringBuffer("Electric shock"),
			new StringBuffer("No bumper"),
			new StringBuffer("Slide"),
			new StringBuffer("Plus one star"),
			new StringBuffer("Plus two stars"),
			new StringBuffer("Minus one star"),
			new StringBuffer("Minus two stars"),
			new StringBuffer("Minus four stars"),
			new StringBuffer("Big cannon"),
			new StringBuffer("Double cannon"),
			new StringBuffer("Machine gun"),
			new StringBuffer("Big rocket"),
			new StringBuffer("Spread gun"),
			new StringBuffer("Land mine"),
			new StringBuffer("Intelligent mine"),
			new StringBuffer("Lower bumper"),
			new StringBuffer("Raise bumper"),
			new StringBuffer("Shrink bumper"),
			new StringBuffer("Expand bumper"),
			new StringBuffer("Lower curvature"),
			new StringBuffer("Higher curvature"),
			new StringBuffer("Min curvature"),
			new StringBuffer("Max curvature"),
			new StringBuffer("Flat bumper"),
			new StringBuffer("Small ball"),
			new StringBuffer("Big ball"),
			new StringBuffer("Fireball"),
			new StringBuffer("Multiball"),
			new StringBuffer("Slower ball"),
			new StringBuffer("Faster ball"),
			new StringBuffer("Sputnik"),
			new StringBuffer("Blockers"),
			new StringBuffer("Glutinous bumper"),
			new StringBuffer("Not glutinous bumper"),
			new StringBuffer("Kick"),
			new StringBuffer("Additional ship"),
			new StringBuffer("Flip")
		},
		{
			new StringBuffer("Moteur feu"),
			new StringBuffer("Balle folle"),
			new StringBuffer("Super combustible"),
			new StringBuffer("Combustible médiocre"),
			new StringBuffer("Décharge électrique"),
			new StringBuffer("Sans bouclier"),
			new StringBuffer("Glisse"),
			new StringBuffer("1 étoile suppl."),
			new StringBuffer("2 étoiles suppl."),
			new StringBuffer("1 étoile en moins"),
			new StringBuffer("2 étoiles en moins"),
			new StringBuffer("4 étoiles en moins"),
			new StringBuffer("Grand canon"),
			new StringBuffer("Double canon"),
			new StringBuffer("Mitraillette"),
			new StringBuffer("Grande fusée"),
			new StringBuffer("Fusil à dispersion"),
			new StringBuffer("Mine"),
			new StringBuffer("Mine intelligente"),
			new StringBuffer("Bouclier abaissé"),
			new StringBuffer("Bouclier surélevé"),
			new StringBuffer("Bouclier réduit"),
			new StringBuffer("Bouclier augmenté"),
			new StringBuffer("Moins incurvé"),
			new StringBuffer("Plus incurvé"),
			new StringBuffer("Courbure minimale"),
			new StringBuffer("Courbure maximale"),
			new StringBuffer("Bouclier plat"),
			new StringBuffer("Petite balle"),
			new StringBuffer("Grande balle"),
			new StringBuffer("Boule de feu"),
			new StringBuffer("Multiballes"),
			new StringBuffer("Balle ralentie"),
			new StringBuffer("Balle rapide"),
			new StringBuffer("Spoutnik"),
			new StringBuffer("Bloqueurs"),
			new StringBuffer("Bouclier collant"),
			new StringBuffer("Bouclier non collant"),
			new StringBuffer("Accélération"),
			new StringBuffer("Vaisseau suppl."),
			new StringBuffer("Inverser")			
		},
		{
			new StringBuffer("Betrunkener Motor"),
			new StringBuffer("Betrunkene Kugel"),
			new StringBuffer("Starkes Oktan"),
			new StringBuffer("Schwaches Oktan"),
			new StringBuffer("Elektroschock"),
			new StringBuffer("Kein Bumper"),
			new StringBuffer("Rutsche"),
			new StringBuffer("1 Stern dazu"),
			new StringBuffer("2 Sterne dazu"),
			new StringBuffer("1 Stern weg"),
			new StringBuffer("2 Sterne weg"),
			new StringBuffer("4 Sterne weg"),
			new StringBuffer("Große Kannone"),
			new StringBuffer("Doppelkannone"),
			new StringBuffer("Maschinengewehr"),
			new StringBuffer("Große Rakete"),
			new StringBuffer("Gewehr"),
			new StringBuffer("Landmine"),
			new StringBuffer("Intelligente Mine"),
			new StringBuffer("Bumper runter"),
			new StringBuffer("Bumper hoch"),
			new StringBuffer("Bumper verkleinern"),
			new StringBuffer("Bumper vergrößern"),
			new StringBuffer("Kurve nach unten"),
			new StringBuffer("Kurve nach oben"),
			new StringBuffer("Min. Kurve"),
			new StringBuffer("Max. Kurve"),
			new StringBuffer("Flacher Bumper"),
			new StringBuffer("Kleiner Ball"),
			new StringBuffer("Großer Ball"),
			new StringBuffer("Fireball"),
			new StringBuffer("Multiball"),
			new StringBuffer("Ball verlangsamen"),
			new StringBuffer("Ball beschleunigen"),
			new StringBuffer("Sputnik"),
			new StringBuffer("Blocker"),
			new StringBuffer("Gieriger Bumper"),
			new StringBuffer("Ungieriger Bumper"),			
			new StringBuffer("Kick"),
			new StringBuffer("Extra-Schiff"),
			new StringBuffer("Flip")
		},
		{
			new StringBuffer("Motor loco"),
			new StringBuffer("Bola loca"),
			new StringBuffer("Fuel alto octanaje"),
			new StringBuffer("Fuel bajo octanaje"),
			new StringBuffer("Descarga eléctrica"),
			new StringBuffer("Sin escudo"),
			new StringBuffer("Deslizante"),
			new StringBuffer("Más 1 estrella"),
			new StringBuffer("Más 2 estrellas"),
			new StringBuffer("Menos 1 estrella"),
			new StringBuffer("Menos 2 estrellas"),
			new StringBuffer("Menos 4 estrellas"),
			new StringBuffer("Gran cañón"),
			new StringBuffer("Cañón doble"),
			new StringBuffer("Metralleta"),
			new StringBuffer("Gran misil"),
			new StringBuffer("Rifle de ráfagas"),
			new StringBuffer("Mina terrestre"),
			new StringBuffer("Mina inteligente"),
			new StringBuffer("Bajar escudo"),
			new StringBuffer("Subir escudo"),
			new StringBuffer("Reducir escudo"),
			new StringBuffer("Ampliar escudo"),
			new StringBuffer("Menor curvatura"),
			new StringBuffer("Mayor curvatura"),
			new StringBuffer("Curvatura mínima"),
			new StringBuffer("Curvatura máxima"),
			new StringBuffer("Escudo plano"),
			new StringBuffer("Bola pequeña"),
			new StringBuffer("Bola grande"),
			new StringBuffer("Bola de fuego"),
			new StringBuffer("Multibola"),
			new StringBuffer("Bola más lenta"),
			new StringBuffer("Bola más rápida"),
			new StringBuffer("Sputnik"),
			new StringBuffer("Bloqueos"),
			new StringBuffer("Escudo pegajoso"),
			new StringBuffer("Escudo no pegajoso"),
			new StringBuffer("Acelerar"),
			new StringBuffer("Nave adicional"),			
			new StringBuffer("Voltear")
		},
		{
			new StringBuffer("Motore impazzito"),
			new StringBuffer("Palla avvelenata"),
			new StringBuffer("Benzina super"),
			new StringBuffer("Benzina normale"),
			new StringBuffer("Scossa elettrica"),
			new StringBuffer("Senza paraurti"),
			new StringBuffer("Scivolata"),
			new StringBuffer("Aggiungi una stella"),
			new StringBuffer("Aggiungi due stelle"),
			new StringBuffer("Toglie una stella"),
			new StringBuffer("Toglie due stelle"),
			new StringBuffer("Toglie 4 stelle"),
			new StringBuffer("Cannone grande"),
			new StringBuffer("Cannone doppio"),
			new StringBuffer("Mitragliatrice"),
			new StringBuffer("Razzo grande"),
			new StringBuffer("Pistola a espansione"),
			new StringBuffer("Mina"),
			new StringBuffer("Mina intelligente"),
			new StringBuffer("Abbassa paraurti"),
			new StringBuffer("Solleva paraurti"),
			new StringBuffer("Riduci paraurti"),
			new StringBuffer("Espandi paraurti"),
			new StringBuffer("Curvatura bassa"),
			new StringBuffer("Curvatura alta"),
			new StringBuffer("Curvatura minima"),
			new StringBuffer("Curvatura massima"),
			new StringBuffer("Paraurti piano"),
			new StringBuffer("Palla piccola"),
			new StringBuffer("Palla grande"),
			new StringBuffer("Palla di fuoco"),
			new StringBuffer("Multipalla"),
			new StringBuffer("Palla lenta"),
			new StringBuffer("Palla veloce"),
			new StringBuffer("Sputnik"),
			new StringBuffer("Bloccatori"),
			new StringBuffer("Paraurti colloso"),
			new StringBuffer("Paraurti liscio"),
			new StringBuffer("Calcio"),
			new StringBuffer("Nave aggiuntiva"),			
			new StringBuffer("Ruota")
		},		
		{
			new StringBuffer("Opilý motor"),
			new StringBuffer("Opilá koule"),
			new StringBuffer("Vysokooktanová jízda"),
			new StringBuffer("Nízkooktanová jízda"),
		    new StringBuffer("Elektrický šok"),
		    new StringBuffer("Žádný nárazník"),
		    new StringBuffer("Skluz"),
		    new StringBuffer("Plus jedna hvězda"),
		    new StringBuffer("Plus dvě hvězdy"),
		    new StringBuffer("Mínus jedna hvězda"),
		    new StringBuffer("Mínus dvě hvězdy"),
		    new StringBuffer("Mínus čtyři hvězdy"),
		    new StringBuffer("Velký kanón"),
		    new StringBuffer("Dvojitý kanón"),
		    new StringBuffer("Kulomet"),
		    new StringBuffer("Velká raketa"),
			new StringBuffer("Palba s rozptylem"),
		    new StringBuffer("Mina"),
		    new StringBuffer("Inteligentní mina"),
		    new StringBuffer("Nižší nárazník"),
		    new StringBuffer("Zvýšený nárazník"),
		    new StringBuffer("Menší nárazník"),
		    new StringBuffer("Rozšířený nárazník"),
		    new StringBuffer("Menší zakřivení"),
		    new StringBuffer("Větší zakřivení"),
		    new StringBuffer("Minimální zakřivení"),
		    new StringBuffer("Maximální zakřivení"),
		    new StringBuffer("Rovný nárazník"),
		    new StringBuffer("Malá koule"),
		    new StringBuffer("Velká koule"),
		    new StringBuffer("Ohnivá koule"),
		    new StringBuffer("Více koulí"),
		    new StringBuffer("Pomalejší koule"),
			new StringBuffer("Rychlejší koule"),
		    new StringBuffer("Sputnik"),
		    new StringBuffer("Bloky"),
			new StringBuffer("Lepící nárazník"),
		    new StringBuffer("Nelepící nárazník"),			
		    new StringBuffer("Kopnutí"),
		    new StringBuffer("Další loď"),
		    new StringBuffer("Převrácení")			
		}
	};
	
	/**
	 * Six rows of 20 names each. The rows are separate lists, not translations of one another:
	 * index 1 is "Mouse" in row 0 but "termite" in row 1. An index chosen for one language
	 * therefore does not name the same animal in another.
	 */
	public static StringBuffer[][] animalNames = new StringBuffer[][]
	  {
			{
				new StringBuffer("Lemur"),
				new StringBuffer("Mouse"),
				new StringBuffer("Gopher"),
		        new StringBuffer("Fox"),
		        new StringBuffer("Moose"),
		        new StringBuffer("Walrus"),
		        new StringBuffer("Monkey"),
		        new StringBuffer("Eagle"),
		        new StringBuffer("Bear"),
		        new StringBuffer("Shark"),
		        new StringBuffer("Tiger"),
		        new StringBuffer("Hyena"),
		        new StringBuffer("Whale"),
		        new StringBuffer("Goose"),
		        new StringBuffer("Lion"),
		        new StringBuffer("Mole"),
		        new StringBuffer("Donkey"),
		        new StringBuffer("Fly"),
		        new StringBuffer("Boar"),
		        new StringBuffer("Puma")
			},
			{
				new StringBuffer("gazelle"),
				new StringBuffer("termite"),
				new StringBuffer("vautour"),
		        new StringBuffer("manchot"),
		        new StringBuffer("punaise"),
		        new StringBuffer("dauphin"),
		        new StringBuffer("taureau"),
		        new StringBuffer("chameau"),
		        new StringBuffer("moineau"),
		        new StringBuffer("belette"),
		        new StringBuffer("lama"),
		        new StringBuffer("abeille"),
		        new StringBuffer("perdrix"),
		        new StringBuffer("puceron"),
		        new StringBuffer("crotale"),
		        new StringBuffer("corbeau"),
		        new StringBuffer("baleine"),
		        new StringBuffer("puma"),
		        new StringBuffer("gorille"),
		        new StringBuffer("crapaud")
			},
			{
				new StringBuffer("Hase"),
				new StringBuffer("Maus"),
				new StringBuffer("Rabe"),
		        new StringBuffer("Fuchs"),
		        new StringBuffer("Wiesel"),
		        new StringBuffer("Ente"),
		        new StringBuffer("Affe"),
		        new StringBuffer("Adler"),
		        new StringBuffer("Hai"),
		        new StringBuffer("Tiger"),
		        new StringBuffer("Wal"),
		        new StringBuffer("Gans"),
		        new StringBuffer("Pferd"),
		        new StringBuffer("Esel"),
		        new StringBuffer("Fliege"),
		        new StringBuffer("Kamel"),
		        new StringBuffer("Lama"),
		        new StringBuffer("Puma"),
		        new StringBuffer("Koyote"),
		        new StringBuffer("Igel")
			},
			{
				new StringBuffer("Lémur"),
				new StringBuffer("Ardilla"),
				new StringBuffer("Zorro"),
		        new StringBuffer("Alce"),
		        new StringBuffer("Morsa"),
		        new StringBuffer("Mono"),
		        new StringBuffer("Oso"),
		        new StringBuffer("Tigre"),
		        new StringBuffer("Hiena"),
		        new StringBuffer("Ballena"),
		        new StringBuffer("Ganso"),
		        new StringBuffer("Topo"),
		        new StringBuffer("Burro"),
		        new StringBuffer("Mosca"),
		        new StringBuffer("Vaca"),
		        new StringBuffer("Lama"),
		        new StringBuffer("Gusano"),
		        new StringBuffer("Puma"),
		        new StringBuffer("Coyote"),
		        new StringBuffer("Lobo")
			},
			{
				new StringBuffer("Lemure"),
				new StringBuffer("Topo"),
				new StringBuffer("Gatto"),
		        new StringBuffer("Volpe"),
		        new StringBuffer("Alce"),
		        new StringBuffer("Foca"),
		        new StringBuffer("Scimmia"),
		        new StringBuffer("Aquila"),
		        new StringBuffer("Orso"),
		        new StringBuffer("Squalo"),
		        new StringBuffer("Tigre"),
		        new StringBuffer("Iena"),
		        new StringBuffer("Balena"),
		        new StringBuffer("Leone"),
		        new StringBuffer("Talpa"),
		        new StringBuffer("Asino"),
		        new StringBuffer("Mosca"),
		        new StringBuffer("Lama"),
		        new StringBuffer("Puma"),
		        new StringBuffer("Coyote")
			},
			{
				new StringBuffer("Lemur"),
				new StringBuffer("Myš"),
				new StringBuffer("Sysel"),
		        new StringBuffer("Los"),
		        new StringBuffer("Mrož"),
		        new StringBuffer("Opice"),
		        new StringBuffer("Orel"),
		        new StringBuffer("Tygr"),
		        new StringBuffer("Hyena"),
		        new StringBuffer("Velryba"),
		        new StringBuffer("Husa"),
		        new StringBuffer("Lev"),
		        new StringBuffer("Krtek"),
		        new StringBuffer("Osel"),
		        new StringBuffer("Moucha"),
		        new StringBuffer("Kanec"),
		        new StringBuffer("Lama"),
		        new StringBuffer("Puma"),
			    new StringBuffer("Kojot"),
			    new StringBuffer("Had")
			}
	  };
	
	/**
	 * Column headings written as one string per language; the runs of spaces between words are
	 * part of the text. Retranslating or trimming an entry changes where each heading starts.
	 */
	public static StringBuffer[] highScoreHeaders = new StringBuffer[]
	{
		new StringBuffer("no  nick    score"),
		new StringBuffer("nr  nom   score"),
		new StringBuffer("Nr  Nick  Score"),
		new StringBuffer("# nombre puntos"),
		new StringBuffer("n. nick  punti"),
		new StringBuffer("místo hráč body")
	};
	
	/**
	 * Title for the score list per language; the French entry is cut short with "meill." to keep
	 * the text brief.
	 */
	public static StringBuffer[] highScoresTitles = new StringBuffer[]
	{
		new StringBuffer("high scores"),
		new StringBuffer("meill. scores"),
		new StringBuffer("Highscores"),
		new StringBuffer("máx. puntuación"),
		new StringBuffer("Record"),
		new StringBuffer("nejvyšší skóre")
	};

	/**
	 * Loading text per language, without any trailing dots; ellipsisText holds a separate "..."
	 * buffer.
	 */
	public static StringBuffer[] loadingTexts = new StringBuffer[]
	{
		new StringBuffer("loading"),
		new StringBuffer("chargement"),
		new StringBuffer("wird geladen"),
		new StringBuffer("cargando"),
		new StringBuffer("caricamento"),
		new StringBuffer("načítání")
	};
	
	/**
	 * Every entry ends in the two characters "00" after the word for level. Because the buffers
	 * are mutable and shared, any in-place change to those characters is seen by all later readers
	 * of the same entry.
	 */
	public static StringBuffer[] levelLabels = new StringBuffer[]
	{
		new StringBuffer("Level 00"),
		new StringBuffer("Niveau 00"),
		new StringBuffer("Stufe 00"),
		new StringBuffer("Nivel 00"),
		new StringBuffer("Livello 00"),
		new StringBuffer("Úroveň 00")
	};
	
	/**
	 * Settings label per language; four of the six entries are abbreviations ending in a dot.
	 */
	public static StringBuffer[] settingsLabels = new StringBuffer[]
	{
		new StringBuffer("settings"),
		new StringBuffer("param."),
		new StringBuffer("Optionen"),
		new StringBuffer("Ajustes"),
		new StringBuffer("config."),
		new StringBuffer("nastav.")
	};
	
	/**
	 * Heading for the difficulty setting per language; the choices themselves are the three
	 * columns of difficultyLevelNames[lang].
	 */
	public static StringBuffer[] difficultyLabels = new StringBuffer[]
	{
		new StringBuffer("difficulty"),
		new StringBuffer("difficulté"),
		new StringBuffer("Schwierigkeit"),
		new StringBuffer("dificultad"),
		new StringBuffer("difficoltà"),
		new StringBuffer("obtížnost")
	};
	
	/**
	 * Heading for the orientation setting per language; English and French use the same spelling
	 * but separate buffers.
	 */
	public static StringBuffer[] orientationLabels = new StringBuffer[]
	{
		new StringBuffer("orientation"),
		new StringBuffer("orientation"),
		new StringBuffer("Ausrichtung"),
		new StringBuffer("orientación"),
		new StringBuffer("orientamento"),
		new StringBuffer("orientace")
	};
	
	/**
	 * Matches the action given for the 0 key in controlsHelpTexts; the German entry is word for
	 * word the same as its line there.
	 */
	private static StringBuffer[] secondBallReleaseTexts = new StringBuffer[]
	{
		new StringBuffer("second ball relase"),
		new StringBuffer("lancement de la deuxième balle"),
		new StringBuffer("2. Ball aktivieren"),
		new StringBuffer("soltar segunda bola"),
		new StringBuffer("rilascio 2° palla"),
		new StringBuffer("uvolnění druhé koule")
	};

	/**
	 * Heading per language for the list that draws its items from powerupNames[lang].
	 */
	public static StringBuffer[] powerupListTitles = new StringBuffer[]
	{
		new StringBuffer("powerup names"),
		new StringBuffer("noms des bonus"),
		new StringBuffer("Namen Powerup "),
		new StringBuffer("nombres mejoras"),
		new StringBuffer("nomi powerup"),
		new StringBuffer("názvy vylepšení")
	};
	
	/**
	 * Label per language for clearing high scores; the matching question asked before clearing is
	 * confirmMessages[lang][0].
	 */
	public static StringBuffer[] clearScoresLabels = new StringBuffer[]
	{
		new StringBuffer("clear high scores"),
		new StringBuffer("effacer scores"),
		new StringBuffer("Highscore löschen"),
		new StringBuffer("borrar máx. punt."),
		new StringBuffer("cancella record"),
		new StringBuffer("vymazat nej skóre")
	};
	
	/**
	 * Column 0 holds the off word and column 1 the on word in every row, so a setting stored as 0
	 * or 1 selects the matching word directly. Spanish uses No and Sí rather than separate off and
	 * on words.
	 */
	public static StringBuffer[][] onOffLabels = new StringBuffer[][]
	 {
          {new StringBuffer("Off"), new StringBuffer("On")},
          {new StringBuffer("Désac."), new StringBuffer("Activé")},
          {new StringBuffer("aus"), new StringBuffer("an")},
          {new StringBuffer("No"), new StringBuffer("Sí")},
          {new StringBuffer("Off"), new StringBuffer("On")},
          {new StringBuffer("Vypnout"), new StringBuffer("Zapnout")}
	 };
	
	/**
	 * Column 0 is left and column 1 is right in every row; the Spanish left entry is the
	 * abbreviation "Izquier.".
	 */
	public static StringBuffer[][] leftRightLabels = new StringBuffer[][]
	  {
	         {new StringBuffer("Left"), new StringBuffer("Right")},
	         {new StringBuffer("Gauche"), new StringBuffer("Droite")},
	         {new StringBuffer("links"), new StringBuffer("rechts")},
	         {new StringBuffer("Izquier."), new StringBuffer("Derecha")},
	         {new StringBuffer("Sinistra"), new StringBuffer("Destra")},
	         {new StringBuffer("Doleva"), new StringBuffer("Doprava")}
	  };
	
	/**
	 * Three columns per language in rising order: easy at 0, normal at 1, hard at 2. A difficulty
	 * index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	public static StringBuffer[][] difficultyLevelNames = new StringBuffer[][]
	  {
	      {new StringBuffer("Easy"), new StringBuffer("Normal"), new StringBuffer("Hard")},
	      {new StringBuffer("Facile"), new StringBuffer("Normal"), new StringBuffer("Diff.")},
	      {new StringBuffer("einfach"), new StringBuffer("normal"), new StringBuffer("schwer")},
	      {new StringBuffer("Fácil"), new StringBuffer("Normal"), new StringBuffer("Difícil")},
	      {new StringBuffer("Facile"), new StringBuffer("Normale"), new StringBuffer("Diffic.")},
	      {new StringBuffer("Snadná"), new StringBuffer("Normální"), new StringBuffer("Těžká")}
	  };
	
	/**
	 * Change label per language; the German entry starts with a lowercase letter, as do several
	 * other German labels here.
	 */
	public static StringBuffer[] changeButtons = new StringBuffer[]
	{
	  new StringBuffer("Change"),
	  new StringBuffer("Modifier"),
	  new StringBuffer("ändern"),
	  new StringBuffer("Cambiar"),
	  new StringBuffer("Cambia"),
	  new StringBuffer("Změnit")
	};

	/**
	 * Select label per language; French, Spanish and Italian use abbreviations ending in a dot.
	 */
	public static StringBuffer[] selectButtons = new StringBuffer[]
	  {
	      new StringBuffer("Select"),
	      new StringBuffer("Sélec."),
	      new StringBuffer("wählen"),
	      new StringBuffer("Selec."),
	      new StringBuffer("Selez."),
	      new StringBuffer("Vybrat")
	  };

	/**
	 * Volume label per language; English, French and Italian share the same spelling in separate
	 * buffers.
	 */
	public static StringBuffer[] volumeLabels = new StringBuffer[]
	  {
	      new StringBuffer("Volume"),
	      new StringBuffer("Volume"),
	      new StringBuffer("Lautstärke"),
	      new StringBuffer("Volumen"),
	      new StringBuffer("Volume"),
	      new StringBuffer("Hlasitost")
	  };

	/**
	 * Word for music per language, in the same language order as the other tables.
	 */
	private static StringBuffer[] musicLabels = new StringBuffer[]
	  {
	      new StringBuffer("Music"),
	      new StringBuffer("Musique"),
	      new StringBuffer("Musik"),
	      new StringBuffer("Música"),
	      new StringBuffer("Musica"),
	      new StringBuffer("Hudba")			
	  };

	/**
	 * Five menu entries per language, always in the same order: continue, adventure mode, arcade
	 * mode, credits, exit. A menu index therefore selects the same action in every language.
	 * Inserting an entry means adding it at the same position in all six rows.
	 */
	public static StringBuffer[][] mainMenuItems = new StringBuffer[][]
	 {
	      {
	    	      new StringBuffer("Continue"),
	    	      new StringBuffer("Adventure mode"),
	    	      new StringBuffer("Arcade mode"),
	    	      new StringBuffer("Credits"),
	    	      new StringBuffer("Exit")
	      },
	      {
	    	      new StringBuffer("Continuer"),
	    	      new StringBuffer("Mode aventure"),
	    	      new StringBuffer("Mode arcade"),
	    	      new StringBuffer("Auteurs"),
	    	      new StringBuffer("Quit.")
	      },
	      {
	    	      new StringBuffer("Weiter"),
	    	      new StringBuffer("Adventure-Modus"),
	    	      new StringBuffer("Arcade-Modus"),
	    	      new StringBuffer("Credits"),
	    	      new StringBuffer("Ende")
	      },
	      {
	    	      new StringBuffer("Continuar"),
	    	      new StringBuffer("Modo aventura"),
	    	      new StringBuffer("Modo arcade"),
	    	      new StringBuffer("Créditos"),
	    	      new StringBuffer("Salir")
	      },
	      {
	    	      new StringBuffer("Continua"),
	    	      new StringBuffer("Mod. adventure"),
	    	      new StringBuffer("Mod. arcade"),
	    	      new StringBuffer("Crediti"),
	    	      new StringBuffer("Esci")
	      },
	      {
	    	      new StringBuffer("Pokračovat"),
	    	      new StringBuffer("Dobrodružství"),
	    	      new StringBuffer("Arkádový režim"),
	    	      new StringBuffer("Autoři"),
			      new StringBuffer("Konec")
	      }
	 };

	/**
	 * Prepare text per language; French and Spanish use the informal imperative, as the other
	 * French and Spanish texts do.
	 */
	public static StringBuffer[] prepareTexts = new StringBuffer[]
	  {
	      new StringBuffer("Prepare"),
	      new StringBuffer("Prépare-toi"),
	      new StringBuffer("Vorbereiten"),
	      new StringBuffer("Prepárate"),
	      new StringBuffer("Preparazione"),
	      new StringBuffer("Připravte se")
	  };

	/**
	 * Pause text per language; English, French and German share one spelling across three buffers.
	 */
	public static StringBuffer[] pauseTexts = new StringBuffer[]
	  {
	      new StringBuffer("Pause"),
	      new StringBuffer("Pause"),
	      new StringBuffer("Pause"),
	      new StringBuffer("Pausa"),
	      new StringBuffer("Pausa"),
	      new StringBuffer("Pauza")
	  };

	/**
	 * Each entry names the # key, the same key that controlsHelpTexts lists for pause. Changing
	 * that key binding means rewording all six entries.
	 */
	public static StringBuffer[] pressToContinueTexts = new StringBuffer[]
	  {
	      new StringBuffer("press # to continue"),
	      new StringBuffer("appuie # pour cont."),
	      new StringBuffer("Weiter mit # "),
	      new StringBuffer("Pulsa # para seguir"),
	      new StringBuffer("# per continuare"),
	      new StringBuffer("stiskněte tlačítko #")
	  };
	
	/**
	 * A single shared buffer, not indexed by language, so the same "..." is used whatever language
	 * is chosen.
	 */
	public static StringBuffer ellipsisText = new StringBuffer("...");
	
	/**
	 * Six one-character strings where index i holds the digit i, from "0" to "5". It is not
	 * indexed by language, even though its length equals the number of languages.
	 */
	public static StringBuffer[] digitLabels = new StringBuffer[]
   {
	  new StringBuffer("0"),
	  new StringBuffer("1"),
	  new StringBuffer("2"),
	  new StringBuffer("3"),
	  new StringBuffer("4"),
	  new StringBuffer("5")
   };
}
