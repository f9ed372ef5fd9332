/*
 * Runs as a background service that talks over Bluetooth RFCOMM to an ELM-style OBD-II adapter and
 * repeatedly reads live vehicle values until the static stopAll flag is set. Each cycle,
 * readCarInfo sends mode-01 requests through sendCommand and readResponse, and parseResponse
 * decodes each reply into the shared responseBytes list, which JsonSerializer then turns into a
 * value. collectDeviceInfo merges the stored carInfo snapshot with phone, battery and location
 * data. The result is broadcast locally, published over MQTT and pushed to the content API, while
 * the static flags readDtc and readSensor let other code request trouble-code reads or a sensor
 * scan. onHandleIntent must run first, because it creates responseBytes, loads the PID and DTC
 * definition files and opens the socket.
 */
package com.lanvelix.iot.ccs.core.custom;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.Car;
import com.lanvelix.iot.ccs.core.model.CarInfo;
import com.lanvelix.iot.ccs.core.model.DTC;
import com.lanvelix.iot.ccs.core.model.DeviceInfo;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.Remind;
import com.lanvelix.iot.ccs.core.model.Sensor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;

import unnamed.ApiResponse;
import unnamed.AppUtils;
import unnamed.ContentApi;
import unnamed.JsonSerializer;
import unnamed.PreferenceStore;
import unnamed.RemindApi;
import unnamed.ResponseCallback;

import vn.briveren.technology.mqtt.VNPTClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class RunHandleDevice extends IntentService implements LocationListener {
    /**
     * Checked once per cycle in onHandleIntent. While it stays true, sendDtcs runs on every cycle,
     * because nothing here resets it, unlike readSensor.
     */
    public static boolean readDtc = false;
    /**
     * One-shot request: onHandleIntent clears it before calling readSensors, so one set of the
     * flag yields one sensor scan.
     */
    public static boolean readSensor = false;
    /**
     * Rebuilt from scratch on each readSensors call from the adapter's PID support bitmaps.
     */
    private static List<Sensor> supportedSensors;
    /**
     * Every PID definition from PIDs.properties, in sorted key order. readSensors indexes this
     * list by PID number, so the order and completeness of the file decide which entry a support
     * bit maps to.
     */
    private static List<Sensor> pidSensors;
    /**
     * Static, so the connection is shared. connectSocket replaces it and onDestroy closes it.
     */
    public static BluetoothSocket socket;
    public static boolean stopAll;
    /**
     * Set by connectSocket from the current socket. sendCommand fetches the output stream on
     * demand when it is still null.
     */
    private static OutputStream outputStream;
    private static InputStream inputStream;
    /**
     * Static client, recreated by connectMqtt whenever publish finds it missing or disconnected.
     */
    static VNPTClient mqttClient;
    /**
     * Milliseconds between requested location updates. A minDistance of 0 means updates arrive
     * whether or not the device moved.
     */
    private final long locationInterval = 5000;
    private final float minDistance = 0;
    /**
     * Stays null until onHandleIntent creates it. parseResponse clears and refills it on every
     * call, so it holds only the bytes of the most recent reply.
     */
    public ArrayList<Integer> responseBytes = null;
    /**
     * Latest OBD snapshot, assigned on each cycle of onHandleIntent. It is read by
     * collectDeviceInfo, sendReport and the reminder callbacks, so those see whichever snapshot is
     * current when they run.
     */
    CarInfo carInfo;
    /**
     * Maps each DTC code to its description text. Loaded at start and loaded again by readDtcs if
     * still null.
     */
    private Properties dtcProperties;
    private LocationManager locationManager;
    private BluetoothAdapter bluetoothAdapter;
    private final IBinder binder = new LocalBinder();
    /**
     * Starts as the carID intent extra. connectSocket overwrites it with the Bluetooth address
     * with its colons removed, so six colon-separated pairs become twelve hex characters.
     */
    public String carId = null;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public RunHandleDevice() {
        super("RunHandleDevice");
    }

    /**
     * Parses the string as base 16 and returns the binary digits without leading zeros: "0A" gives
     * "1010", "00" gives "0". Callers pad to eight bits. Non-hex input throws
     * NumberFormatException, which is rethrown unchanged.
     */
    static String hexToBinary(String hex) {
        try {
            BigInteger bi = new BigInteger(hex, 16);
            return bi.toString(2);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Serializes deviceInfo to JSON and publishes it under the device topic plus carID, but only
     * while the client is connected. Otherwise it starts a reconnect, and this cycle's payload is
     * not published. The returned string is the same in both cases.
     */
    private String publish(String carID, final DeviceInfo deviceInfo) throws UnsupportedEncodingException, MqttException {
        String content = JsonSerializer.format(deviceInfo);

        if (mqttClient != null && mqttClient.isConnected()) {
            System.out.println("parentId: " + carID);
            System.out.println("Topic push: " + "/SCPCloud/DEVICE/" + carID);
            mqttClient.publishMesage("/SCPCloud/DEVICE/" + carID, content);
        } else {
            connectMqtt();
        }

        return "Push success";
    }

    /**
     * Kiểm tra các nhắc nhở
     *
     * @param car
     */
    private void checkReminders(final Car car) {
        // Requests the reminders for the stored user and this car. The callback shows a
        // notification for each active reminder (status 1) whose due date has arrived (type 1) or
        // whose distance threshold has been reached (type 2).
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("accountId", PreferenceStore.getUserId(this.getApplicationContext()));
        hashMap.put("carId", car.getId());

        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        final Date today = new Date();
        // The callback runs asynchronously, so carInfo is read when the response arrives, not when
        // the request is made.
        RemindApi.getReminds(this.getApplicationContext(), hashMap, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (response.getJsonObject() != null) {
                    // Maps the reminder type keys to localized names, which Parse uses when
                    // building the Remind list.
                    HashMap<String, String> types = new HashMap<>();
                    types.put("remindInsurance", getResources().getString(R.string.remindInsurance));
                    types.put("remindOil", getResources().getString(R.string.remindOil));
                    types.put("remindMaintenance", getResources().getString(R.string.remindMaintenance));
                    types.put("remindRenew", getResources().getString(R.string.remindRenew));

                    List<Remind> reminds = Parse.getInstance().remindList(response, types);

                    if (reminds != null) {
                        for (Remind remind : reminds) {
                            if (remind.getStatus() == 1) {
                                if (remind.getType() == 1) {
                                    // A type 1 value is expected as exactly two space-separated
                                    // tokens, the first a dd-MM-yyyy date. Any other token count
                                    // is ignored silently.
                                    String[] info = remind.getValue().split(" ");

                                    if (info.length == 2) {
                                        try {
                                            Date lastRemindDate = dateFormat.parse(info[0]);

                                            // The parsed date is midnight of that day, while today
                                            // carries the current time. A reminder dated today is
                                            // therefore already "after" and fires, and so does
                                            // every later day.
                                            if (lastRemindDate.equals(today) || today.after(lastRemindDate)) {
                                                showRemindNotification(remind.getName());
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (remind.getType() == 2) {
                                    // Skips the check while total distance is the "--"
                                    // placeholder. Otherwise it compares numerically: a totalKm of
                                    // 15000 against a value of 10000 notifies, and 9000 does not.
                                    if (!carInfo.getTotalKm().equals("--")) {
                                        if (Integer.parseInt(carInfo.getTotalKm()) >= Integer.parseInt(remind.getValue())) {
                                            showRemindNotification(remind.getName());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });
    }

    /**
     * Sends the serialized DeviceInfo as the dataOBD extra of a SEND_DATA broadcast, to any
     * receiver registered for that action.
     */
    private void broadcastObdData(DeviceInfo dataOBD) {
        final String obdData = JsonSerializer.format(dataOBD);
        final Intent intent = new Intent();
        intent.setAction("SEND_DATA");
        intent.putExtra("dataOBD", obdData);
        this.sendBroadcast(intent);
    }

    /**
     * Same pattern as broadcastObdData, for one sensor reading under SEND_DATA_SENSOR with the
     * extra dataSensor.
     */
    private void broadcastSensorData(Sensor sensorContent) {
        final String sensorData = JsonSerializer.format(sensorContent);
        final Intent intent = new Intent();
        intent.setAction("SEND_DATA_SENSOR");
        intent.putExtra("dataSensor", sensorData);
        this.sendBroadcast(intent);
    }

    private void sendReport(final String carID, final DeviceInfo deviceInfo) {
        // Gated by the stored push-content flag. It is cleared before the upload starts, so a set
        // flag produces a single push, and onFailure sets it again so that a later cycle retries.
        if (PreferenceStore.getPushContent(this.getApplicationContext())) {
            PreferenceStore.setPushContent(this.getApplicationContext(), false);

            new Thread() {
                @Override
                public void run() {
                    // Stores the current OBD snapshot as the last content before uploading.
                    PreferenceStore.setLastContent(getApplicationContext(), carInfo);
                    String userId = PreferenceStore.getUserId(getApplicationContext());

                    HashMap<String, Object> hashMap = new HashMap<>();
                    String content = JsonSerializer.format(deviceInfo);
                    hashMap.put("deviceId", carID);
                    hashMap.put("content", content);

                    ContentApi.pushContent(userId, getApplicationContext(), hashMap, null, new ResponseCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            System.out.println("SendReport SS: " + content);
                        }

                        @Override
                        public void onFailure(ApiResponse response) {
                            System.out.println("SendReport ERR: " + content);
                            PreferenceStore.setPushContent(getApplicationContext(), true);
                        }
                    });
                }
            }.start();

            // The reminder check runs on its own thread and is triggered only when the push flag
            // allowed a report on this cycle.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Car currentCar = PreferenceStore.getCar(getApplicationContext());

                    if (currentCar != null) {
                        checkReminders(currentCar);
                    }
                }
            }).start();
        }
    }

    /**
     * Hiển thị thông báo nhắc nhở
     *
     * @param remindName
     */
    private void showRemindNotification(String remindName) {
        // Tapping the notification opens MainActivity. All reminders use request code 0 with
        // FLAG_UPDATE_CURRENT, so they share a single PendingIntent.
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext());
        // setDefaults is called twice, and the later call (sound and lights) replaces DEFAULT_ALL,
        // so the vibration default is not requested.
        notificationBuilder.setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(this.getResources().getString(R.string.notify))
                .setContentText(this.getResources().getString(R.string.startRemind) + " " + remindName).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // nextInt(8999) yields 0 to 8998, so ids fall in 1000 to 9998. The random id keeps
        // separate reminders from replacing each other unless two draws collide.
        Random random = new Random();
        String notifyId = random.nextInt(8999) + 1000 + "";
        notificationManager.notify(Integer.parseInt(notifyId), notificationBuilder.build());
    }

    private void loadSensorDefinitions() {
        // Reset before loading, so a failed read leaves an empty list rather than the previous
        // contents.
        pidSensors = new ArrayList<>();
        try {
            InputStream stream = getApplicationContext().getAssets().open("PIDs.properties");
            Properties ps = new Properties();
            ps.load(stream);
            // Keys are sorted through a TreeSet as strings. For two-digit uppercase hex PIDs this
            // matches numeric order, because the digits 0 to 9 sort before A to F.
            List list = new ArrayList(new TreeSet(ps.keySet()));
            for (int i = 0; i < list.size(); i++) {
                String pid = list.get(i).toString();
                // A value has the form name=====unit. With no separator, the whole value is the
                // name and the unit stays "".
                String[] keyinfo = ps.getProperty(pid).split("=====");
                String name = keyinfo[0];
                String unit = "";

                if (keyinfo.length > 1) {
                    unit = keyinfo[1];
                }

                pidSensors.add(new Sensor(pid, name, null, null, unit, null, null));
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the DTC code-to-description table. If opening the asset fails, the field keeps its
     * earlier value, which is null on first use.
     */
    private void loadDtcDefinitions() {
        try {
            InputStream stream = getApplicationContext().getAssets().open("DTCs.properties");
            this.dtcProperties = new Properties();
            this.dtcProperties.load(stream);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private List<DTC> readDtcs() throws IOException {
        // Makes sure the description table exists before codes are looked up.
        if (this.dtcProperties == null) {
            this.loadDtcDefinitions();
        }

        List<DTC> dtcs = new ArrayList<>();

        try {
            // Mode 03 asks for stored trouble codes. The reply is parsed into responseBytes, and
            // decodeDtcs turns those bytes into code strings.
            this.sendCommand("03");
            String res = this.readResponse();
            this.parseResponse(res);
            List<String> dtcCodes = JsonSerializer.decodeDtcs(this.responseBytes);
            for (String s : dtcCodes) {
                // Two zero bytes decode to P0000, which fills unused code slots and is skipped.
                // Codes with no entry in the table are dropped as well, so the list holds only
                // described codes.
                if (!s.equals("P0000")) {
                    String content = this.dtcProperties.getProperty(s);

                    if (content != null) {
                        // Each code is stamped with the current day as dd-MM-yyyy, not the time
                        // the fault was stored.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                        Date date = new Date();
                        String currentTime = formatter.format(date);

                        DTC dtc = new DTC();
                        dtc.setCode(s);
                        dtc.setContent(content);
                        dtc.setTime(currentTime);
                        dtcs.add(dtc);
                        System.out.println("DTC: " + s + " - " + content);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }

        return dtcs;
    }

    /**
     * Broadcasts the described DTC list as JSON under SEND_DATA_DTC, even when it is empty.
     * IOException propagates so that the main loop can reconnect.
     */
    private void sendDtcs() throws IOException {
        try {
            System.out.println("sendDataDTC()");
            List<DTC> dtcs = this.readDtcs();
            final String DTCData = JsonSerializer.format(dtcs);
            final Intent intent = new Intent();
            intent.setAction("SEND_DATA_DTC");
            intent.putExtra("dataDTC", DTCData);
            this.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Lấy thông tin thiết bị
     *
     * @return THong tin thiết bị
     */
    private DeviceInfo collectDeviceInfo() {
        // Returns null when no OBD snapshot exists, which happens when the read loop stopped with
        // carInfo null. onHandleIntent treats that null as the signal to end.
        android.location.Location location = null;
        DeviceInfo info = new DeviceInfo();

        if (this.carInfo != null) {
            info.setDeviceid(this.carInfo.getCarId());
            info.setSpeed(this.carInfo.getSpeed());
            info.setRpm(this.carInfo.getRpm());
            info.setEngineCoolantTemperature(this.carInfo.getEngineCoolantTemperature());
            info.setHybridBattery(this.carInfo.getHybridBattery());
            info.setFuelLevel(this.carInfo.getFuelLevel());

            // Raw battery level from the sticky intent, or -1 or 0 when unavailable. See
            // collectBatteryLevel.
            Integer batLevel = this.collectBatteryLevel();
            info.setBattery(String.valueOf(batLevel));

            info.setDevicelalbel(Build.DEVICE);
            info.setHwversion(Build.HARDWARE);
            info.setManufacturer(Build.MANUFACTURER);
            info.setModel(Build.MODEL);
            info.setSwversion(Build.VERSION.RELEASE);

            System.out.println("vitri");
            // Without the fine-location permission, locationManager keeps its previous value, null
            // on the first cycle, and no location is requested.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("vitri chua dong y");
                Log.i("gps", "Permission to access the location is missing");
            } else {
                this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            }
            System.out.println("vitri locationManager: " + this.locationManager);
            if (this.locationManager != null) {
                // Providers are tried in order: GPS, then network, then passive. Each is used only
                // if the previous one gave no last-known fix, and passive is reached only when the
                // network provider is enabled. Each request registers this service as the
                // listener, but the value used is the last-known fix.
                if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Log.i("gps", "GPS_PROVIDER selected");
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.locationInterval, this.minDistance, this);
                    location = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if (location == null && this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Log.i("gps", "location is null, NETWORK_PROVIDER selected");
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.locationInterval, this.minDistance, this);
                    location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (location == null && this.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        Log.i("gps", "location is null, PASSIVE_PROVIDER selected");
                        this.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, this.locationInterval, this.minDistance, this);
                        location = this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                }
            } else {
                Log.i("gps", "locationManager is null");
            }

            // With no fix from any provider, fixed fallback coordinates are sent in place of a
            // real position.
            if (location != null) {
                System.out.println("vitri location lat: " + location.getLatitude() + "," + "lon: " + location.getLongitude());
                Log.i("gps", "location lat: " + location.getLatitude() + "," + "lon: " + location.getLongitude());
                info.setLat(String.valueOf(location.getLatitude()));
                info.setLon(String.valueOf(location.getLongitude()));
            } else {
                System.out.println("vitri khong lay duoc");
                info.setLat("21.026645");
                info.setLon("105.853821");
            }


        } else {
            return null;
        }

        return info;
    }

    /**
     * Lấy mức pin tablet
     *
     * @return Mức pin
     */
    private Integer collectBatteryLevel() {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the last
        // broadcast, without registering anything. EXTRA_LEVEL is the raw level, -1 when absent,
        // and 0 is returned when there is no sticky intent.
        final Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
    }

    private boolean isNetworkConnected() {
        // Reports true only when an active network exists and is connected. A null NetworkInfo
        // means no active network.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni == null) {
            // There are no active networks.
            return false;
        } else {
            return ni.isConnected();
        }
    }

    /**
     * Returns null, so clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connectMqtt() {
        try {
            // The app's data directory becomes the client's third constructor argument. If the
            // package lookup fails, the package name is passed instead.
            String packageName = this.getPackageName();
            PackageManager packageManager = this.getPackageManager();
            System.out.println("PackageManager: " + packageManager);
            System.out.println("getPackageName: " + packageName);
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                packageName = packageInfo.applicationInfo.dataDir;
                System.out.println("PackageInfo: " + packageInfo);
                System.out.println("applicationInfo: " + packageName);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                Log.w("yourtag", "Error Package name not found ", nameNotFoundException);
            }

            // Any previous client is disconnected before being replaced, so only one client is
            // live.
            if (mqttClient != null) {
                mqttClient.disconnect();
            }
            mqttClient = new VNPTClient("ODBII", "tcp://mqtt.example:1883", packageName);
            System.out.println("mqttclient: " + mqttClient);
            mqttClient.connect(null, null, null, null);
            System.out.println("mqttclient: Connect");
            Log.i("initialMqttClient", "tcp://mqtt.example:1883");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lấy các cảm biến được thiết bị hỗ trợ
     *
     * @return
     * @throws IOException
     */
    List<Sensor> readSensors() throws IOException {
        int j = 0;

        supportedSensors = new ArrayList<>();
        for (int i = 0; i < 7; i++, j += 32) {
            String sendCmd = "01" + pidSensors.get(j).getPid();
            this.sendCommand(sendCmd);

            String value01 = this.readResponse();


            // Replies meaning "no data" or "unknown command" mean that range is unsupported, so
            // its bitmap is skipped.
            if (value01.equals("NODATA") || value01.equals("NO DATA") || value01 == null || value01.length() == 0 || value01.equals("?")) {
                continue;
            }

            // Spaces are removed and the 41 mode echo is dropped, and then the two-character PID
            // echo is cut off: "4100BE3FA813" becomes "00BE3FA813" and then "BE3FA813".
            value01 = value01.replace(" ", "");
            if (value01.startsWith("41")) {
                value01 = value01.substring(2);
            }

            value01.substring(0, 2);
            String alldata = value01.substring(2);
            // At most four bytes, 32 bits, are kept. Any extra characters are discarded.
            if (alldata.length() > 8) {
                alldata = alldata.substring(0, 8);
            }
            String s = "";
            // Each byte becomes 8 bits, zero-padded, most significant bit first: "BE" becomes
            // "10111110". Pairs that are not hex add no bits, which shifts the positions of later
            // bits.
            for (int l = 0; l <= alldata.length() - 2; l = l + 2) {
                String hexByte = alldata.substring(l, l + 2);
                System.out.println("NODATA : " + hexByte);
                try {
                    String tmp = hexToBinary(hexByte);
                    int length = tmp.length();
                    for (int k = 1; k <= 8 - length; k++) {
                        tmp = "0" + tmp;
                    }
                    s = s + tmp;
                } catch (Exception ex) {
                    // pairs that are not hex are skipped
                }
            }

            int l;
            // Bit l stands for PID j+l+1, so the first bit of the 00 bitmap is PID 01. The bound
            // keeps the index inside pidSensors when the file has fewer entries.
            for (l = 0; l < s.length() && l + j + 1 < pidSensors.size(); l++) {
                if (s.charAt(l) == '1') {
                    Sensor sensorItem = pidSensors.get(l + j + 1);
                    // Definitions with an empty name are treated as placeholders and never
                    // reported.
                    if (!sensorItem.getName().isEmpty()) {
                        supportedSensors.add(sensorItem);
                    }
                }
            }
        }

        List<Sensor> sensorData = new ArrayList<>();

        try {
            for (Sensor sensorItem : supportedSensors) {
                System.out.println("SAVE sensorList: " + sensorItem.getName());
                // Each supported PID is queried with a trailing 1, which asks the adapter to
                // return after a single reply.
                String sendCmd = "01" + sensorItem.getPid() + "1";
                this.sendCommand(sendCmd);

                String value01 = this.readResponse();

                this.parseResponse(value01);

                // Decodes the reply bytes, just parsed into responseBytes, by PID. This call must
                // directly follow parseResponse on the same reply.
                String msData = JsonSerializer.decodePidValue(this.responseBytes, sensorItem.getPid());

                Sensor sensorContent = new Sensor(sensorItem.getPid(), sensorItem.getName(), null, msData, sensorItem.getUnit(), null, null);

                // Each reading is broadcast as soon as it is decoded and also collected in the
                // returned list.
                this.broadcastSensorData(sensorContent);

                sensorData.add(sensorContent);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (NullPointerException ex2) {
            ex2.printStackTrace();
            throw ex2;
        }

        return sensorData;
    }

    /**
     * Tạo kết nối giữa thiết bị và OBD
     *
     * @param device
     */
    public void connectSocket(BluetoothDevice device) {
        ParcelUuid[] uuids = null;
        // A null device does nothing and leaves the previous socket and streams in place.
        if (device != null) {
            carId = device.getAddress();
            // Derives carId from the device address, overriding any carID passed in the intent.
            carId = carId.replaceAll(":", "").trim();
            uuids = device.getUuids();

            // Discovery started in onHandleIntent is cancelled here, because an ongoing discovery
            // slows connection attempts.
            this.bluetoothAdapter.cancelDiscovery();

            // getUuids can return null when the device's UUIDs are not cached. In that case no
            // socket is created and the previous one, if any, remains.
            if (uuids != null) {
                try {
                    // Connects to the first advertised service UUID. If connect fails, a socket on
                    // RFCOMM channel 1 is created by reflection and connected instead.
                    this.socket = device.createRfcommSocketToServiceRecord(uuids[0].getUuid());
                    Log.i("initialSocket", "socket.isConnected(): " + socket.isConnected());
                    if (!socket.isConnected()) {
                        try {
                            socket.connect();
                            Log.i("initialSocket", "Connected");
                            Log.e("", "Connected");
                        } catch (IOException e) {
                            Log.e("", e.getMessage());
                            try {
                                Log.e("", "trying fallback...");
                                socket = (BluetoothSocket) device.getClass().getMethod(
                                        "createRfcommSocket", new Class[]{int.class}).invoke(
                                        device, 1);
                                socket.connect();

                                Log.e("", "Connected");
                            } catch (Exception e2) {
                                Log.e("", "Couldn't establish Bluetooth connection!");
                            }
                        }
                    } else {
                        Log.i("initialSocket", "socket.isConnected()");
                    }
                    // Streams are taken from whichever socket is current after the attempts,
                    // replacing the static streams used by sendCommand and readResponse.
                    this.outputStream = this.socket.getOutputStream();
                    this.inputStream = this.socket.getInputStream();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Read car information
     *
     * @return CarInfo
     */
    public CarInfo readCarInfo() throws IOException {
        // A local snapshot that shadows the field. onHandleIntent stores the returned value into
        // the field.
        CarInfo carInfo = new CarInfo();
        carInfo.setFix(PreferenceStore.getFixFaram(getApplicationContext()));
        System.out.println("mCarID: " + carId);
        // Without a carId no adapter traffic happens and null is returned, which later ends the
        // service through collectDeviceInfo.
        if (carId == null) {
            System.out.println("return no mCarId");
            return null;
        }

        carInfo.setCarId(carId);
        System.out.println("Start write");

        // Every value follows the same steps: send "01" + PID + "1", read, parse into
        // responseBytes and decode by PID. A non-integer result is stored as "--". The requested
        // PIDs are 0C rpm, 0D speed, 05 coolant temperature, 5B hybrid battery, 31 (stored as
        // total km), 21 (distance with the warning lamp on) and 2F fuel level.
        String sendCmd = "010C1";
        this.sendCommand(sendCmd);
        String rawData = this.readResponse();
        this.parseResponse(rawData);
        String rpm = JsonSerializer.decodePidValue(this.responseBytes, "0C");
        if (AppUtils.isInteger(rpm)) {
            carInfo.setRpm(rpm);
        } else {
            carInfo.setRpm("--");
        }

        System.out.println("write RPM: " + carInfo.getRpm());

        sendCmd = "010D1";
        this.sendCommand(sendCmd);
        rawData = this.readResponse();
        this.parseResponse(rawData);
        String speed = JsonSerializer.decodePidValue(this.responseBytes, "0D");
        if (AppUtils.isInteger(speed)) {
            carInfo.setSpeed(speed);
        } else {
            carInfo.setSpeed("--");
        }

        sendCmd = "01051";
        this.sendCommand(sendCmd);
        rawData = this.readResponse();
        this.parseResponse(rawData);
        String engineCoolantTemperature = JsonSerializer.decodePidValue(this.responseBytes, "05");
        if (AppUtils.isInteger(engineCoolantTemperature)) {
            carInfo.setEngineCoolantTemperature(engineCoolantTemperature);
        } else {
            carInfo.setEngineCoolantTemperature("--");
        }

        sendCmd = "015B1";
        this.sendCommand(sendCmd);
        rawData = this.readResponse();
        this.parseResponse(rawData);
        String hybridBattery = JsonSerializer.decodePidValue(this.responseBytes, "5B");
        if (AppUtils.isInteger(hybridBattery)) {
            carInfo.setHybridBattery(hybridBattery);
        } else {
            carInfo.setHybridBattery("--");
        }

        sendCmd = "01311";
        this.sendCommand(sendCmd);
        rawData = this.readResponse();
        this.parseResponse(rawData);
        String totalKm = JsonSerializer.decodePidValue(this.responseBytes, "31");
        if (AppUtils.isInteger(totalKm)) {
            carInfo.setTotalKm(totalKm);
        } else {
            carInfo.setTotalKm("--");
        }

        sendCmd = "01211";
        this.sendCommand(sendCmd);
        rawData = this.readResponse();
        this.parseResponse(rawData);
        String totalKmLampOn = JsonSerializer.decodePidValue(this.responseBytes, "21");
        if (AppUtils.isInteger(totalKmLampOn)) {
            carInfo.setTotalKmLampOn(totalKmLampOn);
        } else {
            carInfo.setTotalKmLampOn("--");
        }

        sendCmd = "012F1";
        this.sendCommand(sendCmd);
        rawData = this.readResponse();

        // A raw NODATA reply skips decoding, then fails the integer test below and is stored as
        // "--".
        if (!rawData.equals("NODATA")) {
            this.parseResponse(rawData);
            rawData = JsonSerializer.decodePidValue(this.responseBytes, "2F");
        }

        if (AppUtils.isInteger(rawData)) {
            carInfo.setFuelLevel(rawData);
        } else {
            carInfo.setFuelLevel("--");
        }

        System.out.println(" carinfoid: " + carInfo.getCarId() + " speed: " + carInfo.getSpeed() + " rpm: " + carInfo.getRpm() + " engineCoolantTemperature: " + carInfo.getEngineCoolantTemperature() + " HybridBattery: " + carInfo.getHybridBattery() + " fuelLevel: " + carInfo.getFuelLevel() + " TotalKm: " + carInfo.getTotalKm() + " TotalKmLampOn: " + carInfo.getTotalKmLampOn());

        return carInfo;
    }

    /**
     * Gửi lệnh xuống OBD
     *
     * @param value String
     * @throws IOException
     */
    public void sendCommand(String value) throws IOException {
        // With a null socket the call silently does nothing. Each command ends with CR LF, which
        // the adapter uses to end the line.
        if (socket != null) {
            String values = value + "\r\n";
            // The stream is fetched on demand only when the socket is connected. Otherwise
            // outputStream stays null, and the write below fails into the generic catch, which
            // only logs.
            if (outputStream == null) {
                if (socket.isConnected()) {
                    outputStream = socket.getOutputStream();
                } else {
                    Log.i("write", "socket is not connected!");
                }
            }
            try {
                outputStream.write(values.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("Lỗi gửi request đến adapter");
                // Only IOException is rethrown, so callers can reconnect. Other exceptions are
                // logged and swallowed.
                throw e;
            } catch (Exception ex) {
                System.out.println("outputStream.write ");
            }
        }
    }

    /**
     * Đọc dữ liệu phản hồi từ OBD
     *
     * @return
     */
    protected String readResponse() throws IOException {
        // Returns null when there is no socket or stream, or when a non-IO exception occurs.
        String r = null;
        try {
            if (socket != null && inputStream != null) {
                int count = 0;
                // Reads bytes until the '>' prompt or end of stream. An empty read is retried, and
                // on the sixth consecutive empty read (count reaches 5) "" is returned.
                while (true) {
                    StringBuilder res = new StringBuilder();
                    // read until '>' arrives
                    while (true) {
                        byte b = (byte) inputStream.read();
                        if (b <= -1) {
                            break;
                        }
                        char c = (char) b;
                        if (c == '>') {
                            break;
                        }
                        res.append(c);
                    }
                    if (res.length() > 0 || count == 5) {
                        r = res.toString();
                        // "SEARCHING" and all whitespace are removed, so "41 0C 1A F8\r\r" becomes
                        // "410C1AF8".
                        r = r.replaceAll("SEARCHING", "");

                        r = r.replaceAll("\\s", "");
                        return r;
                    } else {
                        count++;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Phân tích bytes nhận được
     *
     * @param response String
     */
    protected void parseResponse(String response) {
        // Requires non-null input and a responseBytes list already created by onHandleIntent.
        String value = response.replaceAll("\\s", ""); //removes all [ \t\n\x0B\f\r]
        // Strips the bus-initialization marker and dots, leaving only reply characters.
        value = value.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");
        int cmd = 0;
        int tmp = 0;

        responseBytes.clear();
        try {
            // Splits into two-character pairs and decodes each as hex: "410C1AF8" gives [65, 12,
            // 26, 248]. A trailing odd character is ignored because i never passes the length, and
            // pairs that are not hex are skipped.
            for (int i = 2; i <= value.length(); i += 2) {
                try {
                    tmp = Integer.decode("0x" + value.substring(cmd, i));
                    responseBytes.add(tmp);
                } catch (Exception ex) {
                    // pairs that are not hex are skipped
                }

                cmd = i;
            }
        } catch (Exception ex) {
            // On an unexpected failure the list is emptied, so no partial reply is left for
            // decoding.
            responseBytes.clear();
            throw ex;
        }
    }

    /**
     * Khởi tạo ELM, sau đó đọc mã DTC
     */
    public void initElm() throws IOException {
        try {
            // The outer loop repeats all stages until one pass ends with error false, with no
            // limit on attempts.
            boolean error = true;
            int run = 0;
            while (error) {
                // Read BD 10 time fail thi khoi tao lai
                run = 0;
                while (true) {
                    try {
                        error = false;
                        while (true) {
                            // Stage one: "at bd" is resent until readResponse returns non-null.
                            // After 10 nulls, error is set and the whole sequence starts over.
                            sendCommand("at bd");
                            String result = readResponse();
                            System.out.println(" bd response : " + result);

                            if (result != null) {
                                break;
                            }
                            /***khong doc duoc bd ***/
                            run++;
                            if (run == 10) {
                                error = true;
                                break;
                            }
                        }
                    } catch (IOException e1) {
                        throw e1;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Non-IO exceptions restart stage one. IOException leaves initElm so that
                        // the caller can reconnect.
                        continue;
                    }
                    break;
                }

                // Khong loi thi khoi tao lai
                if (error == false) {
                    run = 0;
                    int iinit = 1;
                    // Stage two: the first try sends "atz" to reset the adapter, and later tries
                    // send an empty line. The stage succeeds once a reply contains "ELM", and 10
                    // misses restart everything.
                    while (true) {
                        System.out.println(" send atz command");
                        if (iinit == 1) {
                            sendCommand("atz");
                        } else {
                            sendCommand("");
                        }

                        String result = readResponse();
                        System.out.println(" atz response : " + result);

                        // Pauses one second after each reset attempt before the reply is checked
                        // again.
                        Thread.sleep(1000);
                        if (result.contains("ELM")) {
                            break;
                        }

                        iinit = 0;
                        run++;
                        if (run == 10) {
                            error = true;
                            break;
                        }
                    }

                    // Gui lenh khoi tao
                    if (error == false) {
                        System.out.println(" send ate0 command");
                        // Stage three: "ate0" turns command echo off, then "0100" checks that the
                        // vehicle answers. An empty, null or "?" reply restarts the sequence.
                        sendCommand("ate0");
                        String result = readResponse();
                        System.out.println(" ate0 response : " + result);
                        Thread.sleep(1000);

                        System.out.println(" send 0100 command");
                        sendCommand("0100");
                        result = readResponse();

                        if (result == null || result.length() == 0 || result.equals("?")) {
                            error = true;
                        } else {
                            error = false;
                            System.out.println(" result send 0100 " + result);
                            if (result.startsWith("41 ")) {
                                result = result.substring(3);
                            }
                            result.substring(0, 2);
                            String readData = result.substring(3);

                            try {
                                String[] readDataArr = readData.split(" ");
                            } catch (Exception ex) { // index exception
                                error = true;
                                System.out.println(" ERROR : " + ex.getMessage());
                                System.out.println(" Init again");
                            }
                        }
                    }
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        } catch (InterruptedException e1) {
            // An interrupt is logged and not rethrown, and control falls through to the DTC read
            // below.
            e1.printStackTrace();
        }

        System.out.print(" pass initial");

        try {
            // A DTC read ends initialization. Its result is not used here, but an IOException from
            // it propagates.
            this.readDtcs();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the location updates registered by collectDeviceInfo and closes the shared socket
        // before the service is destroyed.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread and blocks there for the whole polling session,
     * until stopAll is set or an exit path is taken.
     */
    @Override
    protected void onHandleIntent(Intent data) {
        Configuration con = this.getResources().getConfiguration();
        final String currentLang = PreferenceStore.getLanguage(getApplicationContext());

        // Applies the saved language to resources so that reminder and notification strings are
        // localized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            con.setLocale(new Locale(currentLang));
            getResources().updateConfiguration(con, null);
        }

        this.loadSensorDefinitions();
        this.loadDtcDefinitions();

        // Cleared at start, so a stop requested earlier does not end this session.
        RunHandleDevice.stopAll = false;

        String address = null;

        System.out.println("onHandleIntent start");
        Log.i("RUN_HANDLE_DEVICE", "onHandleIntent start");
        // Must exist before any parseResponse call, including the ones inside initElm.
        responseBytes = new ArrayList<>();

        final Bundle extras = data.getExtras();
        address = extras.getString("address", null);
        carId = extras.getString("carID", null);
        System.out.println("carID: " + carId + " address: " + address);

        if (address != null) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery is started and then cancelled inside connectSocket before the socket
            // connects.
            this.bluetoothAdapter.startDiscovery();
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
            this.connectSocket(device);
            // socket stays null only when no socket was ever created. An unconnected socket still
            // passes this check.
            if (socket == null) {
                Log.e("SOCKET_STATUS: ", "Không có bluetooth");
            } else {
                Log.i("initialMqttClient", "start");
                this.connectMqtt();
                System.out.println("START MQTT");

                // One toast is created and reused. It is cancelled and shown again on each cycle
                // without network.
                Toast toast = Toast.makeText(this.getApplicationContext(), "Không có kết nối mạng", Toast.LENGTH_SHORT);
                try {
                    String url = "http://mqtt.example:1883/SCPCloud/DEVICE/" + address;
                    System.out.println("URL: " + url);
                    try {
                        // If the first initialization fails with IOException, the socket is
                        // rebuilt once and the loop's own retries take over.
                        this.initElm();
                    } catch (IOException ex) {
                        this.connectSocket(device);
                    }

                    // With no network, each pass only shows the toast and sleeps, and no adapter
                    // traffic happens.
                    do {
                        if (!this.isNetworkConnected()) {
                            toast.cancel();
                            Log.i("RUN_HANDLE_DEVICE", "Network is not available!");
                            toast.show();
                        } else {
                            Date startTime = new Date();
                            Log.i("RUN_HANDLE_DEVICE", "start");
                            CarInfo carInfo;
                            System.out.println("Start Do White");
                            System.out.println("stopAll: " + stopAll);
                            //Doc du lieu
                            while (true) {
                                if (stopAll) {
                                    carInfo = null;
                                    break;
                                }

                                try {
                                    carInfo = this.readCarInfo();
                                    break;
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    System.out.println("Lỗi socket");
                                    this.connectSocket(device);
                                    try {
                                        this.initElm();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    System.out.println("Có lỗi xảy ra, gửi lại lệnh khởi tạo");
                                    try {
                                        this.initElm();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                            }
                            // Published into the field so that collectDeviceInfo and the report
                            // and reminder threads see this snapshot.
                            this.carInfo = carInfo;

                            DeviceInfo deviceInfo = this.collectDeviceInfo();
                            // A null result, from a stop request or a missing carId, ends the
                            // whole handler.
                            if (deviceInfo == null) {
                                return;
                            }
                            // The same DeviceInfo goes to local receivers, then MQTT, then the
                            // content API.
                            this.broadcastObdData(deviceInfo);
                            this.publish(carId, deviceInfo);
                            this.sendReport(carId, deviceInfo);

                            try {
                                // DTCs are read on every cycle while readDtc is true, and the
                                // sensor scan runs at most once per request.
                                if (readDtc) {
                                    System.out.println("Read DTC");
                                    this.sendDtcs();
                                }

                                if (readSensor) {
                                    System.out.println("Read Sensor");
                                    readSensor = false;
                                    this.readSensors();
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                System.out.println("Lỗi socket");
                                this.connectSocket(device);
                                try {
                                    this.initElm();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                            } catch (NullPointerException ex2) {
                                ex2.printStackTrace();
                                continue;
                            }

                            System.out.println(" handle devices success");
                            Log.i("RUN_HANDLE_DEVICE", "end");
                        }

                        // Short pause between polling cycles.
                        Thread.sleep(100);

                    } while (!stopAll);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        System.out.println("onLocationChanged lat: " + lat + "," + "lng: " + lng);
    }

    /**
     * Required by LocationListener and left empty, so provider status changes have no effect.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Empty Binder subclass. An instance is held in binder, while onBind returns null.
     */
    public class LocalBinder extends Binder {
    }
}
