package com.nokia.mid.appl.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothClient implements DiscoveryListener {

	private GameMIDlet midlet = null;

	private String serviceName = null;

	UUID[] uuids = null;

	int[] attributeIds = null;

	/** Discovery agent, we need it for all search activities in client */
	private DiscoveryAgent agent = null;

	private boolean inquiring = false;

	/** Unique id for a service search being performed */
	private int searchTransactionId = -1;

	private int deviceIndex = -1;

	/** Found devices */
	private Vector devices = null;

	/** Found services */
	private Vector servers = null;

	/** Discovery mode the set in when BT Comm is initialized */
	int savedDiscoverable = DiscoveryAgent.NOT_DISCOVERABLE;

	/** BT streamed connection connected to one of the servers */
	private StreamConnection connection = null;

	/**
	 * Constructs Bluetooth Client.
	 * 
	 * <p>
	 * @param midlet MIDlet that has host searching UI and is notified of search results.
	 * @param serviceName service name
	 * @param uuid UUID in string format
	 */
	public BluetoothClient(GameMIDlet midlet, String serviceName, String uuid) {
		this.midlet = midlet;
		uuids = new UUID[1];
		// false selects the 128-bit form of the UUID string.
		uuids[0] = new UUID(uuid, false);

		attributeIds = new int[2];
		attributeIds[0] = 0x100; // service name

		// 0x101 is the SDP service description attribute; servicesDiscovered reads it as the host
		// label.
		attributeIds[1] = 0x101;

	}

	/**
	 * Initialize Bluetooth Comm. This method is needed by {@link #startInquiry()}.
	 * 
	 * <p>
	 * @throws BluetoothStateException
	 * @throws IOException
	 */
	public void initBluetooth() throws BluetoothStateException, IOException {
		// Must run before startInquiry or cancelDiscovery, which use agent; the saved mode is
		// restored by close.
		LocalDevice local = LocalDevice.getLocalDevice();
		agent = local.getDiscoveryAgent();

		// Save Discovery mode before changing it.
		savedDiscoverable = local.getDiscoverable();
		// Discovery mode saved!

		try {
			// Make the device not discoverable
			local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		} catch (BluetoothStateException e) {
			// We are not able to set the discovery mode!
			throw new IOException("Couldn't set BT Discovery mode: " + e.getMessage());
		}

	}

	/**
	 * Start BT device inquiry. This call is asynchronous; the MIDlet is notified through
	 * {@link GameMIDlet#onServerFound(String, int)} and {@link GameMIDlet#onSearchUpdate()}.
	 * 
	 * <p>
	 * @throws BluetoothStateException
	 */
	public void startInquiry() throws BluetoothStateException {
		// Blocks the calling thread, polling every 500 ms, until an earlier inquiry and service
		// search have both finished.
		while (inquiring || searchTransactionId != -1) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		// LIAC finds only devices in limited discoverable mode.
		inquiring = agent.startInquiry(DiscoveryAgent.LIAC, this);
	}

	/**
	 * Cancel ongoing search if any.
	 */
	public void cancelDiscovery() {
		if (searchTransactionId != -1) {
			// stop on ongoing service search
			agent.cancelServiceSearch(searchTransactionId);
		}
		// stop on ongoing device inquiry
		agent.cancelInquiry(this);
		// Clearing devices ends the service search chain at the next searchNextDevice call.
		devices = null;
	}

	/**
	 * Connect to a server.
	 * 
	 * <p>
	 * Call this function after the servers have been found.
	 * 
	 * <p>
	 * @param serverId id of the server to connect
	 * @throws BluetoothConnectionException
	 * @throws IOException
	 */
	public void connect(int serverId) throws BluetoothConnectionException, IOException {
		// serverId is the index passed to onServerFound; it is valid only until a connect
		// succeeds, since servers is cleared afterwards.
		System.out.println("connectTo(): server ID: " + serverId);

		// Let's take the connection URL for the selected service record
		String connectionURL = ((ServiceRecord) servers.elementAt(serverId)).getConnectionURL(0,
				false);

		try {
			connection = (StreamConnection) Connector.open(connectionURL);
		} catch (BluetoothConnectionException bce) {
			// A security block is rethrown as is so callers can tell it apart; other failures
			// become IOException and servers is kept.
			if (bce.getStatus() == BluetoothConnectionException.SECURITY_BLOCK) {
				throw bce;
			} else {
				throw new IOException("Connecting to server failed: " + bce.getMessage());
			}
		}

		// reset server vector
		servers = null;
	}

	/**
	 * Close the connection highest level connection. Please call this function every time before
	 * exiting your application.
	 * 
	 * <p>
	 * If there is no connection it is safe to call this function and it will help you to cancel
	 * some searches even it is ongoing.
	 * 
	 * <p>
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Searches are cancelled first; if restoring the saved discovery mode fails, IOException
		// is thrown after the connection has been closed.
		cancelDiscovery();

		if (connection != null) {
			connection.close();
		}

		try {
			// Let's set the Discovery mode back to the saved one
			LocalDevice.getLocalDevice().setDiscoverable(savedDiscoverable);
		} catch (BluetoothStateException e) {
			// we are not able to re-set the Discovery mode!
			// Please re-set Discovery Mode manually from the
			// BT Settings menu of the device
			System.out
					.println("Couldn't re-set BT Discovery mode during client close: " + e.getMessage());
			throw new IOException("Couldn't re-set BT Discovery mode during client close: " + e.getMessage());
		}

		System.out.println("client closed.\n");
	}

	/**
	 * Open an output stream for sending data to the server.
	 * 
	 * <p>
	 * 
	 * @return an open output stream
	 * @throws IOException
	 */
	public DataOutputStream openOutputStream() throws IOException {
		// Calling before a successful connect is a programming error, hence a RuntimeException.
		if (connection == null) {
			throw new RuntimeException("BluetoothClient: no connection has been established.");
		}
		return connection.openDataOutputStream();
	}

	/**
	 * Open an input stream for receiving data from the server.
	 * 
	 * <p>
	 * 
	 * @return an open input stream
	 * @throws IOException
	 */
	public DataInputStream openInputStream() throws IOException {
		if (connection == null) {
			throw new RuntimeException("BluetoothClient: no connection has been established.");
		}
		return connection.openDataInputStream();
	}

	//
	//
	// BT Comm Discovery Listener Functions
	//
	//
	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {

		// Every discovered device is kept once, whatever its class, in discovery order.
		if (devices == null) {
			devices = new Vector();
		}

		// major device class: phone
		if (deviceClass.getMajorDeviceClass() == 0x200) {

			if (!devices.contains(device)) {
				devices.addElement(device);
			}

		} // if

		if (!devices.contains(device)) {
			devices.addElement(device);
		}

	}

	public void inquiryCompleted(int discType) {
		inquiring = false;

		// Only a completed inquiry moves on to service search; a terminated or failed inquiry does
		// not call onSearchUpdate.
		switch (discType) {

		case INQUIRY_COMPLETED:
		    System.out.println("Device Inquiry completed: " + discType);
			startServiceSearch();
		    break;

		case INQUIRY_TERMINATED:
		    System.out.println("Device Inquiry cancelled by user: " + discType);
		    break;

		case INQUIRY_ERROR:
		    System.out.println("Device Inquiry stopped on error: " + discType);
		    break;

		default:
		    System.out.println("Illegal reason to end device inquiry: " + discType);

		}

	}

	public void servicesDiscovered(int transId, ServiceRecord[] records) {
		String label = null;

		// Each callback must carry exactly one record, otherwise it throws.
		if (records.length != 1) {
			System.out.println("servicesDiscovered(): " + records.length + " records found.");
			throw new RuntimeException(
					"servicesDiscovered(): Current Implementation doesn't support multiple service records.");
		}

		if (servers == null) {
			servers = new Vector();
		}

		// The index reported to the midlet is the record's position in servers, later used as
		// connect's serverId. Without a 0x101 attribute the label becomes e.g. "Server #0".
		int index = servers.size();
		servers.addElement(records[0]);

		DataElement hostNameElement = records[0].getAttributeValue(0x101);
		if (hostNameElement != null) {
			label = (String) hostNameElement.getValue();
		} else {
			label = new String("Server #" + index);
		}

  		midlet.onServerFound(label, index);

	}

	public void serviceSearchCompleted(int transId, int respCode) {

		// Cleared first so a waiting startInquiry can proceed.
		searchTransactionId = -1;

		switch (respCode) {
		case SERVICE_SEARCH_COMPLETED:
		// Completed, empty, failed or unreachable searches all move on to the next device; only a
		// cancelled search stops the chain without onSearchUpdate.
		case SERVICE_SEARCH_NO_RECORDS:
			System.out.println("Service Search completed: " + respCode);
			searchNextDevice();
			break;

		case SERVICE_SEARCH_TERMINATED:
			System.out.println("Service Search cancelled by user: " + respCode);
			break;
 
		case SERVICE_SEARCH_ERROR:
		case SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
			System.out.println("Service Search can't find device: " + respCode);

			searchNextDevice();
			break;

		default:
			System.out.println("Illegal reason to end service search: " + respCode);
		}

	}

	private void startServiceSearch() {

		deviceIndex = 0;
		searchNextDevice();

	}

	private void searchNextDevice() {

		System.out.println("searchNextDevice()");

		// Devices are searched one at a time; when the list is exhausted or was cleared, the
		// midlet is notified and the list dropped.
		if (devices == null || deviceIndex >= devices.size()) {
		    devices = null;
			midlet.onSearchUpdate();
			return;
		}

		RemoteDevice remDev = (RemoteDevice) devices.elementAt(deviceIndex);

		// Advanced before the search starts so serviceSearchCompleted continues with the next
		// device.
		deviceIndex++;

		try {

			searchTransactionId = agent.searchServices(attributeIds, uuids, remDev, this);
		} catch (BluetoothStateException bte) {
			// if BT becomes unavailable, this will just cause no new connection
			// so just notify that the search has ended
			System.out
					.println("searchServices() failed due to BT connection being busy. :"
							+ bte.getMessage());
			// A failed start ends the whole search, not just this device.
			midlet.onSearchUpdate();
		}

	}

}
