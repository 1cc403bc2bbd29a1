// Stand-in for the weighing scale (a device): a TCP server that answers the app's commands from
// its own state, one CR LF line per command and per reply, as in the frame table of
// stubs/README.md. Console lines (stdin, or command()) change the state.
// Run: java stubs/scale/ScaleStandIn.java [HOST] PORT [--model NAME] [--decimals N]
package scale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScaleStandIn {

	private static final String UNIT = "kg";

	private final String host;
	private final int requestedPort;
	private final String model;
	private int decimals = 3;

	private ServerSocket server = null;
	private final List<Socket> clients = new ArrayList<Socket>();

	// State, guarded by this
	private float load = 0;
	private float zeroOffset = 0;
	private float tare = 0;
	private boolean stable = true;
	private String fault = "";          // "", "OL", "UL" or "TL"
	private int battery = 3;            // 0..3, -1 = no battery
	private boolean alibi = false;
	private int alibiId = 0;

	/** port 0 = any free port. */
	public ScaleStandIn(String host, int port, String model) {
		this.host = host;
		this.requestedPort = port;
		this.model = model;
	}

	/** Binds the port and accepts clients on a daemon thread, a thread per client. */
	public void start() throws IOException {
		final ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName(host), requestedPort));
		synchronized (clients) {
			server = s;
		}
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop(s);
			}
		}, "ScaleStandIn accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		synchronized (clients) {
			return server == null ? requestedPort : server.getLocalPort();
		}
	}

	/** Closes the server and every client socket. */
	public void stop() {
		List<Socket> open;
		ServerSocket s;
		synchronized (clients) {
			s = server;
			open = new ArrayList<Socket>(clients);
			clients.clear();
		}
		closeQuietly(s);
		for (Socket c : open)
			closeQuietly(c);
	}

	private void acceptLoop(ServerSocket s) {
		while (!s.isClosed()) {
			final Socket client;
			try {
				client = s.accept();
			} catch (IOException e) {
				return;         // closed by stop()
			}
			synchronized (clients) {
				if (s.isClosed()) {
					closeQuietly(client);
					return;
				}
				clients.add(client);
			}
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(client);
				}
			}, "ScaleStandIn client " + client.getRemoteSocketAddress());
			t.setDaemon(true);
			t.start();
		}
	}

	/** Reads request lines of one client and writes the reply to each. */
	private void serve(Socket client) {
		try {
			client.setTcpNoDelay(true);
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			StringBuilder line = new StringBuilder();
			int b;
			while ((b = in.read()) >= 0) {
				if (b != '\n') {
					line.append((char) b);
					continue;
				}
				String request = line.toString();
				line.setLength(0);
				if (request.endsWith("\r"))
					request = request.substring(0, request.length() - 1);
				out.write((answer(request) + "\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// the client went away, or stop() closed it
		} finally {
			synchronized (clients) {
				clients.remove(client);
			}
			closeQuietly(client);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing more to do
		}
	}

	/** The reply frame, without CR LF, to one request line. */
	public synchronized String answer(String request) {
		String r = request == null ? "" : request.trim();

		if (r.equals("GTLD000101"))
			return "GTLD," + state() + "," + (isZero(getGross()) ? "1" : "0") + "," + (isZero(tare) ? "0" : "1")
					+ "," + format(getNet()) + "," + UNIT;
		if (r.equals("ALIM"))
			return "ALIM," + (battery < 0 ? "NB" : String.valueOf(battery));
		if (r.equals("ALRD00000-000000"))
			return alibi ? "ALRD," + alibiId : "ERR01";
		if (r.equals("REXT"))
			return "REXT," + state() + "," + format(getGross()) + "," + format(getNet()) + "," + format(tare) + "," + UNIT;
		if (r.equals("PID")) {
			if (!alibi)
				return "ERR01";
			alibiId++;
			return "PID," + state() + "," + format(getGross()) + "," + format(getNet()) + "," + format(tare) + "," + UNIT
					+ "," + alibiId;
		}
		if (r.equals("ZERO")) {
			zeroOffset = load;
			return "OK";
		}
		if (r.equals("TARE")) {
			tare = getGross();
			return "OK";
		}
		if (r.equals("CLEAR")) {
			tare = 0;
			return "OK";
		}
		if (r.startsWith("TMAN")) {
			String value = r.substring(4).trim();
			if (isNumber(value)) {
				tare = Float.parseFloat(value);
				return "OK";
			}
			return "ERR00";
		}
		if (r.equals("READ"))
			return "READ," + format(getNet()) + "," + UNIT;
		if (r.equals("VER"))
			return "VER," + model;
		return "ERR00";
	}

	/**
	 * Console command: load KG, stable, unstable, over, under, tilt, normal, battery 0-3|none,
	 * alibi on|off, status, quit (stops the server). Returns a short answer.
	 */
	public synchronized String command(String line) {
		String[] words = (line == null ? "" : line.trim().toLowerCase(Locale.US)).split("\\s+");
		String cmd = words[0];
		String arg = words.length > 1 ? words[1] : "";

		if (cmd.equals("load") && words.length == 2 && isNumber(arg))
			load = Float.parseFloat(arg);
		else if (cmd.equals("stable") && words.length == 1)
			stable = true;
		else if (cmd.equals("unstable") && words.length == 1)
			stable = false;
		else if (cmd.equals("over") && words.length == 1)
			fault = "OL";
		else if (cmd.equals("under") && words.length == 1)
			fault = "UL";
		else if (cmd.equals("tilt") && words.length == 1)
			fault = "TL";
		else if (cmd.equals("normal") && words.length == 1)
			fault = "";
		else if (cmd.equals("battery") && words.length == 2 && arg.equals("none"))
			battery = -1;
		else if (cmd.equals("battery") && words.length == 2 && arg.matches("[0-3]"))
			battery = Integer.parseInt(arg);
		else if (cmd.equals("alibi") && words.length == 2 && arg.equals("on"))
			alibi = true;
		else if (cmd.equals("alibi") && words.length == 2 && arg.equals("off"))
			alibi = false;
		else if (cmd.equals("quit") && words.length == 1) {
			stop();
			return "stopped";
		} else if (!(cmd.equals("status") && words.length == 1))
			return "unknown command: " + line.trim()
					+ " (load KG, stable, unstable, over, under, tilt, normal, battery 0-3|none, alibi on|off, status, quit)";
		return status();
	}

	private String status() {
		return "model " + model + ", port " + getPort() + ", load " + format(load) + ", gross " + format(getGross())
				+ ", tare " + format(tare) + ", net " + format(getNet()) + " " + UNIT + ", " + state()
				+ ", battery " + (battery < 0 ? "none" : String.valueOf(battery))
				+ ", alibi " + (alibi ? "on" : "off") + " (id " + alibiId + ")";
	}

	public synchronized float getTare() {
		return tare;
	}

	public synchronized float getGross() {
		return load - zeroOffset;
	}

	public synchronized float getNet() {
		return getGross() - tare;
	}

	private String state() {
		if (fault.length() > 0)
			return fault;
		return stable ? "ST" : "US";
	}

	/** Zero as shown with the scale's decimals. */
	private boolean isZero(float value) {
		return Math.abs(value) < 0.5 * Math.pow(10, -decimals);
	}

	private String format(float value) {
		String s = String.format(Locale.US, "%." + decimals + "f", value);
		if (s.startsWith("-") && s.matches("-[0.]+"))
			s = s.substring(1);         // no "-0.000"
		return s;
	}

	private static boolean isNumber(String s) {
		return s.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	public static void main(String[] args) throws IOException {
		String usage = "usage: java stubs/scale/ScaleStandIn.java [HOST] PORT [--model NAME] [--decimals N]";
		String model = "STAND-IN";
		int decimals = 3;
		List<String> positional = new ArrayList<String>();
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("--model"))
					model = args[++i];
				else if (args[i].equals("--decimals"))
					decimals = Integer.parseInt(args[++i]);
				else
					positional.add(args[i]);
			}
			if (positional.size() < 1 || positional.size() > 2 || decimals < 0)
				throw new IllegalArgumentException();
			Integer.parseInt(positional.get(positional.size() - 1));
		} catch (RuntimeException e) {
			System.err.println(usage);
			System.exit(2);
			return;
		}
		String host = positional.size() == 2 ? positional.get(0) : "127.0.0.1";
		int port = Integer.parseInt(positional.get(positional.size() - 1));

		ScaleStandIn scale = new ScaleStandIn(host, port, model);
		scale.decimals = decimals;
		scale.start();
		System.out.println("scale stand-in listening on " + host + ":" + scale.getPort() + " (model " + model
				+ ", decimals " + decimals + "); console: load KG, stable, unstable, over, under, tilt, normal,"
				+ " battery 0-3|none, alibi on|off, status, quit");

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null) {
			if (line.trim().length() == 0)
				continue;
			System.out.println(scale.command(line));
			if (line.trim().equalsIgnoreCase("quit"))
				return;
		}
		scale.stop();
	}
}
