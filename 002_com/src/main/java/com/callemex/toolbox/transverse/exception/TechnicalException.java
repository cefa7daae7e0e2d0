package com.callemex.toolbox.transverse.exception;

/**
 * Technical exception 
 * 
 *
 */
public class TechnicalException extends Exception
{
	
	
	/**Error des business (Business error)*/
    public static final int ERREUR_BUSINESS=1;
    /**Error des WS (Web service)*/
    public static final int ERREUR_WS=2;
    /**Error de Config fichier (Config file error) */
    public static final int ERREUR_CONFIG=3;
    /**Error indefinie (Undefined error)*/
    public static final int ERREUR_INDEFINIE=4;
    
    /**ID SerialVersion : TechnicalException Object Serialisation */
	private static final long serialVersionUID = 1L;

	/**
	 * Expected to be one of the ERREUR_* codes, though any int is accepted.
	 */
	private final int status;
	
	/**
	 * Only the three-argument constructor replaces this default key; the others keep it.
	 */
	private String userMessage = "toolbox.technical.error";

	/**
	 * Constructeur
	 */
	public TechnicalException(int status)
	{
		super();
		this.status = status;
	}

	/**
	 * Constructeur décorateur
	 * @param status
	 */
	public TechnicalException(int status, String message)
	{
		super(message);
		this.status = status;
	}

	/**
	 * Constructeur décorateur
	 * @param status
	 */
	public TechnicalException(int status, Throwable throwable)
	{
		super(throwable);
		this.status = status;
	}

	/**
	 * The cause is passed on but the user message is not, so getMessage() reports the cause rather
	 * than userMessage.
	 */
	public TechnicalException(int status, String userMessage, Throwable cause) {
		super(cause);
		this.status = status;
		this.userMessage = userMessage;
	}

	/**
	 * @return the status
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * @return the userMessage
	 */
	public String getUserMessage() {
		return userMessage;
	}
}
