// Stand-in replacement of the outside library com.syntweb.communication: a scale reached over
// TCP/IP or Bluetooth (RFCOMM/SPP). A thread sends the queued commands and the poll command, one
// line each ended by the terminator, and hands each reply line to the listeners.
package com.syntweb.communication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scale {

	public enum eCommunicationType { Bluetooth, TCP_IP }

	public enum eTerminators { CrLf }

	public interface ScaleCommunicationListener {
		void ConnectionStart();
		void ConnectectionEnd(boolean connected);
		void DisconnectionStart();
		void DisconnectionEnd(boolean disconnected);
		void Sent(byte[] buffer, String bufferString);
		void ReceivedError();
		void Received(byte[] buffer, String bufferString, String command);
	}

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int TEST_TIMEOUT_MS = 1000;
	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final int REPLY_TIMEOUT_MS = 1500;
	private static final int ROUND_PAUSE_MS = 100;

	private final eCommunicationType communicationType;
	private final String ipAddress;
	private final int portTCP;
	private final BluetoothDevice device;

	private String description = "";
	private int decimals = 0;
	private String um = "";
	private byte[] terminator = new byte[] { '\r', '\n' };

	private final List<ScaleCommunicationListener> listeners = new CopyOnWriteArrayList<ScaleCommunicationListener>();
	private final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<String>();

	// The open connection: only one of the two sockets is set. Guarded by lock.
	private final Object lock = new Object();
	private Socket tcpSocket = null;
	private BluetoothSocket btSocket = null;
	private InputStream input = null;
	private OutputStream output = null;

	private volatile boolean running = false;
	private Thread thread = null;

	public Scale(String ip, int port) {
		communicationType = eCommunicationType.TCP_IP;
		ipAddress = ip;
		portTCP = port;
		device = null;
	}

	public Scale(BluetoothDevice device) {
		communicationType = eCommunicationType.Bluetooth;
		ipAddress = null;
		portTCP = 0;
		this.device = device;
	}

	public eCommunicationType getCommunicationType() {
		return communicationType;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public int getPortTCP() {
		return portTCP;
	}

	public String getBluetoothAddress() {
		return device == null ? null : device.getAddress();
	}

	public void setTerminator(eTerminators terminator) {
		switch (terminator) {
			case CrLf:
			default:
				this.terminator = new byte[] { '\r', '\n' };
				break;
		}
	}

	public void setDescripton(String description) {
		this.description = description;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	public void setUM(String um) {
		this.um = um;
	}

	public void addListener(ScaleCommunicationListener listener) {
		listeners.add(listener);
	}

	/** Opens a connection with a short timeout and closes it again; no listener is called. */
	public boolean TestConnection() {
		try {
			if (communicationType == eCommunicationType.TCP_IP) {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(ipAddress, portTCP), TEST_TIMEOUT_MS);
				} finally {
					s.close();
				}
			} else {
				BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
				try {
					s.connect();
				} finally {
					s.close();
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		} catch (RuntimeException e) {
			// e.g. SecurityException without the Bluetooth permission, or an unresolved address
			return false;
		}
	}

	/** Queues a command; it is sent before the next poll command, in FIFO order. */
	public void SendCommunicationCommand(String command) {
		if (command != null)
			commands.add(command);
	}

	/** Connects and then polls with pollCommand on a thread of its own, until stopped. */
	public void StartCommunication(final String pollCommand) {
		synchronized (lock) {
			if (thread != null && thread.isAlive())
				return;
			running = true;
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					CommunicationLoop(pollCommand);
				}
			}, "Scale communication");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** The loop ends after the current exchange; the connection stays open until Dispose. */
	public void StopCommunication() {
		running = false;
	}

	/** Stops the loop and closes the connection. Can be called more than once, from any thread. */
	public void Dispose() {
		running = false;
		CloseConnection(true);
	}

	public boolean isConnected() {
		synchronized (lock) {
			return running && input != null;
		}
	}

	private void CommunicationLoop(String pollCommand) {
		for (ScaleCommunicationListener l : listeners)
			l.ConnectionStart();

		CloseConnection(false);        // a connection left open by a stopped loop
		boolean connected = OpenConnection();

		for (ScaleCommunicationListener l : listeners)
			l.ConnectectionEnd(connected);
		if (!connected)
			return;

		while (running) {
			// The commands queued so far, then the poll command
			int queued = commands.size();
			for (int i = 0; i < queued && running; i++) {
				String command = commands.poll();
				if (command == null)
					break;
				Exchange(command);
			}
			if (running && pollCommand != null)
				Exchange(pollCommand);

			Utils.Wait(ROUND_PAUSE_MS);
		}
	}

	private boolean OpenConnection() {
		try {
			if (communicationType == eCommunicationType.TCP_IP) {
				Socket s = new Socket();
				synchronized (lock) {
					tcpSocket = s;        // so that Dispose can abort the connect
				}
				s.connect(new InetSocketAddress(ipAddress, portTCP), CONNECT_TIMEOUT_MS);
				s.setTcpNoDelay(true);
				synchronized (lock) {
					if (!running || tcpSocket != s) {
						if (tcpSocket == s)
							tcpSocket = null;
						s.close();
						return false;
					}
					input = s.getInputStream();
					output = s.getOutputStream();
				}
			} else {
				BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
				synchronized (lock) {
					btSocket = s;
				}
				s.connect();
				synchronized (lock) {
					if (!running || btSocket != s) {
						if (btSocket == s)
							btSocket = null;
						s.close();
						return false;
					}
					input = s.getInputStream();
					output = s.getOutputStream();
				}
			}
			return true;
		} catch (IOException e) {
			CloseConnection(false);
			return false;
		} catch (RuntimeException e) {
			CloseConnection(false);
			return false;
		}
	}

	/** Closes the open socket, if any; with notify the listeners hear about a connection that was open. */
	private void CloseConnection(boolean notify) {
		Socket tcp;
		BluetoothSocket bt;
		boolean wasOpen;
		synchronized (lock) {
			tcp = tcpSocket;
			bt = btSocket;
			wasOpen = input != null;
			tcpSocket = null;
			btSocket = null;
			input = null;
			output = null;
		}
		if (tcp == null && bt == null)
			return;

		if (notify && wasOpen)
			for (ScaleCommunicationListener l : listeners)
				l.DisconnectionStart();

		try {
			if (tcp != null)
				tcp.close();
			if (bt != null)
				bt.close();
		} catch (IOException e) {
			// closed anyway
		}

		if (notify && wasOpen)
			for (ScaleCommunicationListener l : listeners)
				l.DisconnectionEnd(true);
	}

	/** Sends one command and waits for its reply line. */
	private void Exchange(String command) {
		InputStream in;
		OutputStream out;
		synchronized (lock) {
			in = input;
			out = output;
		}
		if (in == null || out == null) {
			Failed();
			return;
		}

		try {
			// Drop what is left of a late or longer reply, so it is not taken for this one
			int stale = in.available();
			while (stale > 0) {
				long skipped = in.skip(stale);
				if (skipped <= 0)
					break;
				stale = in.available();
			}

			byte[] cmd = command.getBytes(StandardCharsets.US_ASCII);
			byte[] frame = new byte[cmd.length + terminator.length];
			System.arraycopy(cmd, 0, frame, 0, cmd.length);
			System.arraycopy(terminator, 0, frame, cmd.length, terminator.length);
			out.write(frame);
			out.flush();
			for (ScaleCommunicationListener l : listeners)
				l.Sent(frame, new String(frame, StandardCharsets.US_ASCII));

			byte[] reply = ReadReply(in);
			if (reply == null) {
				Failed();
				return;
			}
			String replyText = new String(reply, StandardCharsets.US_ASCII);
			for (ScaleCommunicationListener l : listeners)
				l.Received(reply, replyText, command);
		} catch (IOException e) {
			Failed();
		}
	}

	/** Reads up to and with the terminator; null on timeout, end of stream or Dispose. */
	private byte[] ReadReply(InputStream in) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] chunk = new byte[256];
		long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;

		while (true) {
			synchronized (lock) {
				if (input != in)
					return null;        // the connection was closed meanwhile
			}
			int available = in.available();
			if (available > 0) {
				int n = in.read(chunk, 0, Math.min(available, chunk.length));
				if (n < 0)
					return null;
				reply.write(chunk, 0, n);
				byte[] data = reply.toByteArray();
				int end = IndexOfTerminator(data);
				if (end >= 0) {
					byte[] line = new byte[end + terminator.length];
					System.arraycopy(data, 0, line, 0, line.length);
					return line;
				}
			} else {
				if (System.currentTimeMillis() >= deadline)
					return null;
				Utils.Wait(5);
			}
		}
	}

	private int IndexOfTerminator(byte[] data) {
		for (int i = 0; i + terminator.length <= data.length; i++) {
			boolean match = true;
			for (int j = 0; j < terminator.length; j++)
				if (data[i + j] != terminator[j]) {
					match = false;
					break;
				}
			if (match)
				return i;
		}
		return -1;
	}

	/** A failed exchange: reported only while the loop is meant to run (not after Stop or Dispose). */
	private void Failed() {
		if (!running)
			return;
		for (ScaleCommunicationListener l : listeners)
			l.ReceivedError();
	}
}
