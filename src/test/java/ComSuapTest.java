import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ComSuapTest
{
	@TempDir
	Path dir;

	@Test
	public void conversione () throws Exception
	{
		// una riga completa e una che finisce prima di DENOMINAZIONE, campi alle colonne di recuperasuap
		String[] piena = { "MI    ", "015146    ", "1001    ", String.format("%-36s", "MILANO"), String.format("%-21s", "c_f205"), String.format("%-21s", "AOO_F205"), String.format("%-301s", "SUAP di Milano"), "https://suap.example/moduli" };
		String[] corta = { "TO    ", "001272    ", "1003    ", String.format("%-36s", "TORINO"), String.format("%-21s", "c_l219"), "AOO_L219" };
		Path lista = dir.resolve("lista.txt");
		Files.writeString(lista, "--- lista\nCCIAA ID_COMUNE\n------ ----------\n" + String.join(" ", piena) + "\n" + String.join(" ", corta) + "\n\n2 righe selezionate.\n");
		String[] argomenti = { "DIRETTORIO=" + dir, "URL=" + lista.toUri(), "TRACE" };
		PrintStream out = System.out;
		ByteArrayOutputStream eco = new ByteArrayOutputStream();
		// Captures the echo that TRACE prints; the finally block restores the real stream even if
		// main throws.
		System.setOut(new PrintStream(eco, true));
		try
		{
			ComSuap.main(argomenti);
		}
		finally
		{
			System.setOut(out);
		}
		// The expected file has a header ending in "HEADING", CRLF line ends, and a trailing ";"
		// on each row.
		assertEquals("CCIAA; ID_COMUNE; ID_SUAP; NOME_COMUNE; C_AMMINISTRAZIONE; C_AOO; DENOMINAZIONE; URL_MODULISTICA HEADING\r\n"
			+ String.join(";", piena) + ";\r\n" + String.join(";", corta) + ";\r\n", Files.readString(dir.resolve(ComSuap.COMABIL)));
		assertEquals("00|Operazione eseguita correttamente\r\n", log());
		// With TRACE, each argument is echoed on its own line, separated by the platform line
		// separator.
		assertTrue(eco.toString().contains(String.join(System.lineSeparator(), argomenti)));
	}

	@Test
	public void parametri () throws Exception
	{
		// 01 e 02 vanno in logerror.txt alla radice, dove li scrive il programma
		assertTrue(esegui(1).contains("DIRETTORIO=XXXXXXXXX"));
		// TRACE alone still lacks DIRETTORIO, so the run exits 1 but prints the longer help text.
		assertTrue(esegui(1, "TRACE").contains("Per recupero lista comuni"));
		assertTrue(esegui(2, "DIRETTORIO=/no/such/dir").contains("Direttorio di interscambio non valido"));
		esegui(3, "DIRETTORIO=" + dir, "PROXY=localhost:porta");
		assertEquals("05|Porta proxy errata\r\n", log());
		esegui(4, "DIRETTORIO=" + dir, "PROXY=:8080");
		assertEquals("06|Proxy host errato\r\n", log());
	}

	@Test
	public void indirizzo () throws Exception
	{
		ComSuap.main(new String[] { "DIRETTORIO=" + dir, "URL=nonvalido" });
		// The log is compared whole, so each run must leave only its last message.
		assertEquals("03|URL non valido\r\n", log());
		ComSuap.main(new String[] { "DIRETTORIO=" + dir, "URL=" + dir.resolve("manca.txt").toUri() });
		assertEquals("04|Errore I/O\r\n", log());
	}

	@Test
	public void scrittura () throws Exception
	{
		// comabil.seq non si crea: al suo posto c'è una cartella non vuota
		Files.createDirectories(dir.resolve(ComSuap.COMABIL).resolve("x"));
		ComSuap.main(new String[] { "DIRETTORIO=" + dir, "URL=file:stubs/suap_comuni_abilitati.txt" });
		assertEquals("04|Errore I/O\r\n", log());
		// comabil.seq si ferma a 1024 byte, come a disco pieno
		Path pieno = Files.createDirectory(dir.resolve("pieno"));
		// "bash" fills $0 so that "$@" is the java command; exec keeps the file-size limit on the
		// JVM itself.
		Process p = new ProcessBuilder("bash", "-c", "ulimit -f 1 && exec \"$@\"", "bash", Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes", "ComSuap", "DIRETTORIO=" + pieno, "URL=file:stubs/suap_comuni_abilitati.txt").redirectErrorStream(true).start();
		// Drains the output before waitFor so the child cannot stall on a full pipe.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		assertEquals("04|Errore I/O\r\n", Files.readString(pieno.resolve(ComSuap.LOGERROR)));
	}

	@Test
	public void proxy () throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			server.setSoTimeout(30000);
			Process p = avvia("DIRETTORIO=" + dir, "PROXY=localhost:" + server.getLocalPort());
			try (Socket s = server.accept())
			{
				String riga = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				// The first line the program sends is an HTTP CONNECT tunnel request to port 443.
				// Closing the socket after it gives the program an I/O error, so it logs 04 and
				// exits 0.
				assertTrue(riga.startsWith("CONNECT webtelemaco.infocamere.it:443 "), riga);
			}
			assertEquals(0, p.waitFor());
		}
		assertEquals("04|Errore I/O\r\n", log());
	}

	String log () throws Exception
	{
		return Files.readString(dir.resolve(ComSuap.LOGERROR));
	}

	// avvia il programma come processo a sé, per i percorsi che finiscono in System.exit
	static Process avvia (String... argomenti) throws Exception
	{
		List<String> comando = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes", "ComSuap"));
		comando.addAll(List.of(argomenti));
		return new ProcessBuilder(comando).redirectErrorStream(true).start();
	}

	static String esegui (int uscita, String... argomenti) throws Exception
	{
		Process p = avvia(argomenti);
		String uscito = new String(p.getInputStream().readAllBytes());
		// The captured output becomes the failure message when the exit code differs.
		assertEquals(uscita, p.waitFor(), uscito);
		return uscito;
	}
}
