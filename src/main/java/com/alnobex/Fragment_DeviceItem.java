/*
 * Shows one scale's address and model in a list row. newInstance binds the Scale and a Handler on
 * the main looper. Start either takes the model from ScalesCacheManager or sends VER through the
 * Scale and parses the reply, and ShowModel posts the result to the main thread, where RefreshView
 * writes it once the view exists. Dispose ends the exchange and releases the Scale; it is called
 * after any reply, on a receive error, and by the owning screen.
 */
package com.alnobex;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syntweb.communication.BluetoothUtils;
import com.syntweb.communication.Scale;
import com.tcp_develop.R;

/**
 * One scale in a list of devices: its address and its model, which Start reads from the scale
 * (VER) or, when the setting is on, takes from the scales cache. A click is handed to the
 * listener: an unpaired Bluetooth scale asks to pair first.
 */
public class Fragment_DeviceItem extends Fragment {

	public interface ItemListener {
		void ItemClick(Fragment_DeviceItem item);

		void PairStart(Fragment_DeviceItem item);
	}

	private Scale _scale = null;
	private String _model = "";
	/**
	 * Volatile because the Scale callbacks set it while isCommunicating may read it from another
	 * thread.
	 */
	private volatile boolean _communicating = false;
	private ItemListener _listener = null;
	private Handler _handler = null;

	private TextView lblAddress = null;
	private TextView lblModel = null;

	public static Fragment_DeviceItem newInstance(Context context, Scale scale) {
		Fragment_DeviceItem _fragment = new Fragment_DeviceItem();
		// The Handler is made here from the given Context, because the fragment is not attached to
		// an activity yet and ShowModel must reach the main thread.
		_fragment._handler = new Handler(context.getMainLooper());
		_fragment._scale = scale;
		return _fragment;
	}

	public void addListener(ItemListener listener) {
		_listener = listener;
	}

	public Scale getScale() {
		return _scale;
	}

	public boolean isCommunicating() {
		return _communicating;
	}

	/**
	 * Bluetooth scales are shown and cached by their hardware address, all others by IP.
	 */
	private String getAddress() {
		if (_scale.getCommunicationType() == Scale.eCommunicationType.Bluetooth)
			return _scale.getBluetoothAddress();
		return _scale.getIPAddress();
	}

	/** Reads the scale's model on its own thread, or takes it from the cache when allowed. */
	public void Start() {
		// A cached model skips the connection entirely, and _communicating stays false.
		if (App.Settings.cacheScalesModel) {
			String _cached = new ScalesCacheManager().getModel(getAddress());
			if (_cached != null) {
				ShowModel(_cached);
				return;
			}
		}

		_communicating = true;
		_scale.addListener(new Scale.ScaleCommunicationListener() {
			@Override public void ConnectionStart() {}

			@Override
			public void ConnectectionEnd(boolean connected) {
				// A failed connection brings no reply, so the flag is cleared here; after a
				// successful one, Dispose clears it once the reply arrives.
				if (!connected)
					_communicating = false;
			}

			@Override public void DisconnectionStart() {}

			@Override public void DisconnectionEnd(boolean disconnected) {}

			@Override public void Sent(byte[] buffer, String bufferString) {}

			@Override
			public void ReceivedError() {
				Dispose();
			}

			@Override
			public void Received(byte[] buffer, String bufferString, String command) {
				// Risposta: VER,<modello>
				String _reply = bufferString.trim();
				// E.g. a reply of VER,X5 shows X5. Any other reply leaves the model unchanged but
				// still ends the exchange.
				if (_reply.startsWith("VER,")) {
					String _readModel = _reply.substring(4);
					if (App.Settings.cacheScalesModel)
						new ScalesCacheManager().setModel(getAddress(), _readModel);
					ShowModel(_readModel);
				}
				Dispose();
			}
		});
		_scale.StartCommunication("VER");
	}

	/** Stops reading the model and closes the connection. */
	public void Dispose() {
		// Called after a reply or error, and again when the list is cleared or the screen is
		// destroyed.
		_scale.StopCommunication();
		_scale.Dispose();
		_communicating = false;
	}

	private void ShowModel(final String model) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// Set on the main thread. If the view doesn't exist yet, onCreateView shows the
				// model later through RefreshView.
				_model = model;
				RefreshView();
			}
		});
	}

	private void RefreshView() {
		// Before onCreateView the labels are null, so only the fields are kept.
		if (lblAddress == null)
			return;
		lblAddress.setText(getAddress());
		lblModel.setText(_model);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View _view = inflater.inflate(R.layout.fragment_device_item, container, false);
		lblAddress = (TextView) _view.findViewById(R.id.lblAddress_device_item);
		lblModel = (TextView) _view.findViewById(R.id.lblModel_device_item);

		_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener == null)
					return;
				// The bond state is read at click time, so a scale bonded after it was listed goes
				// straight to ItemClick.
				if (_scale.getCommunicationType() == Scale.eCommunicationType.Bluetooth
						&& BluetoothUtils.getBluetoothAdapter().getRemoteDevice(getAddress()).getBondState() != BluetoothDevice.BOND_BONDED)
					_listener.PairStart(Fragment_DeviceItem.this);
				else
					_listener.ItemClick(Fragment_DeviceItem.this);
			}
		});

		RefreshView();
		return _view;
	}
}
