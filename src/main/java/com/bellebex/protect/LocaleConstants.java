package com.bellebex.protect;

/**
 * Action values are stored in Locale bundles under LOCALE_ACTION. LocaleEditActivity writes them
 * and LocaleReceiver matches them, so saved settings stop firing if a value changes.
 */
final class LocaleConstants
{

	/**
	 * This class is non-instantiable
	 */
	private LocaleConstants()
	{
		// Throwing here also blocks creation through reflection.
		throw new UnsupportedOperationException(String.format("%s(): This class is non-instantiable", getClass().getSimpleName())); //$NON-NLS-1$
	}
	
	static final String LOG_TAG = "carrot";

	/**
	 * Unlock this app.
	 */
	static final String LOCALE_ACTION_UNLOCK = "protect_unlock";
	/**
	 * Lock this app always.
	 */
	static final String LOCALE_ACTION_SET_ALWAYS = "protect_always";
	/**
	 * Lock this app, but not always.
	 */
	static final String LOCALE_ACTION_SET_NON_ALWAYS = "protect_not_always";
    /**
     * Enable protection.
     */
    static final String LOCALE_ACTION_ENABLE = "protect_enable";
	/**
	 * String extra containing the Action.
	 */
	static final String LOCALE_ACTION = "protect_action";
}
