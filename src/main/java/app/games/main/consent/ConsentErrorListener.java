package app.games.main.consent;

/**
 * Called when the consent information cannot be updated; the app goes on without it.
 */
public class ConsentErrorListener {
}
