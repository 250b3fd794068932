import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads the list of enabled municipalities from a fixed-width text source and rewrites it as
 * semicolon-separated comabil.seq in the exchange directory. Each call to scrivierrore replaces
 * logerror.txt there with one status line.
 */
public class ComSuap
{
	public static void main (String[] argv) throws Exception
	{
		ComSuap srv = new ComSuap();

		if (argv.length >= 1)
		{
			System.out.println("Main");
			// Parameters must be parsed first, because recuperasuap uses direttorio, indir and the
			// proxy fields set there. On bad input controllaparametri ends the process.
			srv.controllaparametri(argv);
			// recupero il suap
			srv.recuperasuap();
		}
		else
		{
			System.err.println("Per gestione file PDF: codice nome-file \"DIRETTORIO=XXXXXXXXX\"\n");
			srv.scrivierrore(1);
			System.exit(1);
		}
	}

	public boolean recuperasuap ()
	{
		try
		{
			// controllo se è stato deciso di utilizzare il proxy
			if (!sproxyhost.trim().equals("") || !sproxyport.trim().equals(""))
			{
				System.out.println(sproxyhost);
				System.out.println(sproxyport);
				// seleziono il proxy
				System.setProperty("https.proxyHost", sproxyhost);
				// These are JVM-wide properties that apply to https connections only. They must be
				// set before openStream.
				System.setProperty("https.proxyPort", sproxyport);
			}

			// Apro la connessione
			URL url = new URL(indir);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

			String str;
			String str1;
			// The output file is opened, and any old one deleted, only after the connection opens.
			// A bad URL or failed connection leaves the previous comabil.seq as it was.
			scriviuscita(1,"");
			while ((str = in.readLine()) != null)
			{
				// Parsifico formato di input
				// Salto intestazioni, separatori, righe vuote e righe che iniziano con un numero
				if (!str.startsWith("CCIAA") && !str.startsWith("---") && !str.equals("") && !trovanumero(str.charAt(0)))
				{
					// Le variabili per la lettura del file
					boolean urlmod = false;
					boolean denuff = false;
					boolean codaoo = false;
					boolean codamm = false;
					boolean nomecom = false;
					boolean idsuap = false;
					boolean idcomune = false;
					boolean cciaa = false;

					// Estraggo i campi mediante split in base alle lunghezze dei dati;
					// se la riga è troppo corta scrivo il resto e mi fermo
					if (str.length() > 7)
					{
						// campo cciaa
						str1 = str.substring(0,6);
						// Fixed-width record: each field stops one character before the next
						// starts, so the characters at 6, 17, 26, 63, 85 and 107 are never copied.
						// Every field written gets a trailing ';'.
						scriviuscita(2,str1);
						// Each deeper field needs the line to reach past its start; otherwise the
						// rest of the line from the current offset is written as the last field.
						// Example: a 50-char line yields CCIAA, ID_COMUNE, ID_SUAP, then chars
						// 27-49 as a short NOME_COMUNE.
						if (str.length() > 18)
						{
							// campo ID_COMUNE
							str1 = str.substring(7,17);
							scriviuscita(2,str1);
							if (str.length() > 27)
							{
								// campo ID_SUAP
								str1 = str.substring(18,26);
								scriviuscita(2,str1);
								if (str.length() > 64)
								{
									// campo NOME_COMUNE
									str1 = str.substring(27,63);
									scriviuscita(2,str1);
									if (str.length() > 86)
									{
										// campo C_AMMINISTRAZIONE
										str1 = str.substring(64,85);
										scriviuscita(2,str1);
										if (str.length() > 108)
										{
											// campo C_AOO
											str1 = str.substring(86,107);
											scriviuscita(2,str1);
											// campo DENOMINAZIONE
											if (str.length() > 410)
											{
												// DENOMINAZIONE covers chars 108-408 (301 chars),
												// and everything from 410 on becomes one more field.
												str1 = str.substring(108,409);
												scriviuscita(2,str1);

												str1 = str.substring(410);
												scriviuscita(2,str1);
											}
											else
											{
												str1 = str.substring(108);
												scriviuscita(2,str1);
											}
										}
										else
										{
											str1 = str.substring(86);
											scriviuscita(2,str1);
										}
									}
									else
									{
										str1 = str.substring(64);
										scriviuscita(2,str1);
									}
								}
								else
								{
									str1 = str.substring(27);
									scriviuscita(2,str1);
								}
							}
							else
							{
								str1 = str.substring(18);
								scriviuscita(2,str1);
							}
						}
						else
						{
							str1 = str.substring(7);
							scriviuscita(2,str1);
						}
					}
					else
					{
						str1 = str.substring(0);
						scriviuscita(2,str1);
					}

					// vado new line
					scriviuscita(3,"");
				}
			}
			// Chiudo il file di output
			scriviuscita(4,"");

			// Any IOException from reading or writing jumps to the 04 handler, leaving comabil.seq
			// only partly written.
			in.close();
			// segnalo che è andato tutto ok
			scrivierrore(0);
		}
		catch (MalformedURLException u)
		{
			// errore url sbagliato
			scrivierrore(3);
			u.printStackTrace();
		}
		catch (IOException u)
		{
			scrivierrore(4);
			u.printStackTrace();
		}
		// The result is always true; the outcome is recorded only in logerror.txt.
		return true;
	}

	// verifica se il carattere è una cifra
	public boolean trovanumero (char c)
	{
		boolean trovato = false;
		// Only ASCII '0'-'9' match, so only lines starting with one of these are skipped as
		// non-data.
		char [] numeri = { '0','1','2','3','4','5','6','7','8','9'};
		for (int tr = 0; (tr < numeri.length) && (trovato==false); tr ++)
		{
			if (numeri[tr] == c)
				trovato = true;
		}
		return trovato;
	}
	
	/*
	 Controllo i parametri passati al programma:
		DIRETTORIO=XXXXXXXXX
		PROXY=Host:Port
		URL=XXXXXXXXX
		TRACE
	*/
	public void controllaparametri (String[] parametri)
	{
		trace("Funzione controllaparametri");
		for (int k = 0; k < parametri.length; k++)
		{
			String daprocessare = parametri[k].trim();
			// Cerco i separatori
			int indiceuguale = parametri[k].indexOf("=");
			int indiceduepunti = parametri[k].indexOf(":");

			//recupero parametri
			if ((daprocessare.toUpperCase().startsWith("DIRETTORIO")) && (indiceuguale != - 1))
			{
				direttorio = daprocessare.substring(indiceuguale+1);
				File chkdir = new File(direttorio);
				if (!chkdir.isDirectory())
				{
					System.err.println("Direttorio di interscambio non valido");
					direttorio = "";
					scrivierrore(2);
					// Process exit codes differ from logged codes: exits 2, 3 and 4 go with logged
					// 02, 05 and 06.
					System.exit(2);
				}
			}
			// prendo i parametri di proxy
			if ((daprocessare.toUpperCase().startsWith("PROXY")) && (indiceduepunti != -1))
			{
				// The host is taken only when at least one character lies between '=' and ':'. An
				// empty host exits with status 4.
				if (indiceuguale+1 < indiceduepunti)
					sproxyhost = daprocessare.substring(indiceuguale+1,indiceduepunti);
				sproxyport = daprocessare.substring(indiceduepunti + 1);
				System.out.println("PROXY: " + sproxyhost);
				System.out.println("PORTA: " + sproxyport);
				try 
				{
					// The port is parsed only to validate it; the string form is what goes into
					// the system properties.
					iproxyport = Integer.parseInt(sproxyport.trim());
				}
				catch (Throwable t)
				{
					System.out.println("Porta Proxy non valida\n");
					scrivierrore(5);
					System.exit(3);
				}
				if (sproxyhost.length()==0)
				{
					System.out.println("Host Proxy non valido (len=0)\n");
					scrivierrore(6);
					System.exit(4);
				}
			}
			// per eventuali modifiche all'url inserito nel programma
			if ((daprocessare.toUpperCase().startsWith("URL")) && (indiceuguale != - 1))
			{
				System.out.println("URL diverso da default");
				indir = daprocessare.substring(indiceuguale+1);
			}
			// attivo la trace
			if (daprocessare.toUpperCase().equals("TRACE"))
			{
				trace = true;
			}
			//Aggiustiamo i parametri
			if (indir.equals(""))
				indir = indbase;
		}
		// Forzo alcuni parametri
		if (direttorio.equals(""))
		{
			// DIRETTORIO is mandatory. With it empty, logerror.txt is written at the separator
			// plus file name, e.g. /logerror.txt.
			System.err.println("Per recupero lista comuni: \"DIRETTORIO=XXXXXXXXX\"\n");
			scrivierrore(1);
			System.exit(1);
		}
		// TRACE
		for (int k = 0; k < parametri.length; k++)
			trace(parametri[k]);
	}


	//funzione per lo scrivimento del file in uscita
	public void scriviuscita (int opcode,String np) throws IOException
	{
		byte b [] ;
		// Opcodes: 1 opens and writes the header, 2 writes a field plus ';', 3 ends a line, 4
		// flushes and closes. Codes 2-4 need a prior 1 because flst starts null; other codes do
		// nothing.
		switch (opcode)
		{
			case 1:
			  /* apre comabil.seq in scrittura */
				File filelist = new File(direttorio + FS + COMABIL);
				if ( filelist.exists() )
				{
					filelist.delete();
				}
				try
				{
					flst = new FileOutputStream(filelist);
					b = ("CCIAA; ID_COMUNE; ID_SUAP; NOME_COMUNE; C_AMMINISTRAZIONE; C_AOO; DENOMINAZIONE; URL_MODULISTICA HEADING\r\n").getBytes();
					flst.write(b);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					System.err.println("Errore apertura file " + COMABIL);
					throw new IOException(t);
				}
				break;
			case 2:
				try
				{
					// getBytes uses the platform default charset, so the output encoding depends
					// on the host.
					b = np.getBytes();
					flst.write(b);
					b = (";").getBytes();
					flst.write(b);
				}
				catch (Throwable t)
				{
					System.err.println("Errore scrittura file " + COMABIL);
					t.printStackTrace();
					throw new IOException(t);
				}
				break;
			case 3:
				try
				{
					b = ("\r\n").getBytes();
					flst.write(b);
				}
				catch (Throwable t)
				{
					System.err.println("Errore scrittura file " + COMABIL);
					t.printStackTrace();
					throw new IOException(t);
				}
				break;
			case 4:
			  /* chiude comabil.seq */
				try
				{
					flst.flush();
					flst.close();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					throw new IOException(t);
				}
				break;
		}
	}

	/* funzione per gestione errori */
	public void scrivierrore (int codice)
	{
		byte b [];
		String stringa = recuperadescrizione(codice);

		/* apre logerror.txt in scrittura */
		File filerr = new File(direttorio + FS + LOGERROR);
		// The old log is deleted so the file holds only the latest status.
		filerr.delete();
		FileOutputStream fout  = null;
		try
		{
			fout = new FileOutputStream(filerr);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.err.println("Errore apertura file " + LOGERROR);
			System.exit(-1);
		}

		// scrive la descrizione dell'errore
		try
		{
			b = (stringa+"\r\n").getBytes();
			fout.write(b);
		}
		catch (Throwable t)
		{
			System.err.println("Errore scrittura file " + LOGERROR);
			t.printStackTrace();
			System.exit(-1);
		}

		// chiudo logerror.txt in scrittura //
		try
		{
			fout.flush();
			fout.close();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/* recupero la descrizione dell'errore in base al codice errore */
	public String recuperadescrizione (int codice)
	{
		/*
		00 - Operazione eseguita correttamente
		01 - Parametri Errati
		02 - Direttorio Interscambio Errato
		03 - URL non valido
		04 - Errore I/O
		05 - Errore porta proxy
		06 - Errore proxy host
		*/
		String errore =  new String("");
		// An unlisted code yields an empty string, leaving just a line break in the log.
		switch (codice)
		{
			case 0:
				errore = "00|Operazione eseguita correttamente";
				break;
			case 1:
				errore = "01|Parametri Errati";
				break;
			case 2:
				errore = "02|Direttorio Interscambio Errato";
				break;
			case 3:
				errore = "03|URL non valido";
				break;
			case 4:
				errore = "04|Errore I/O";
				break;
			case 5:
				errore = "05|Porta proxy errata";
				break;
			case 6:
				errore = "06|Proxy host errato";
				break;

		}
		return errore;
	}

	// scrive a schermo un dato messaggio
	public void trace (Object messaggio)
	{
		if (trace)
			System.out.println(messaggio);
	}


//============== attributi
	boolean trace = false;
	private FileOutputStream flst = null;              // Stream di accesso al file in scrittura della lista comuni
	public static final String LOGERROR = "logerror.txt";
	public static final String COMABIL = "comabil.seq";
	private String direttorio = new String("");     // Direttorio di scambio file
	private String sproxyhost = new String("");
	private String sproxyport = new String("");
	private int iproxyport = 0;
	private String indir = new String("");
	/**
	 * Used whenever no URL= argument is given.
	 */
	private String indbase = new String("https://webtelemaco.infocamere.it/newt/rootdata/doc/swhouse/suap_comuni_abilitati.txt");
// separatore di percorso dell'OS
	private static String FS = File.separator;
}
