/*
 * Shows the settings screen and, on devices with Bluetooth, walks through the Bluetooth
 * prerequisites before calling printTest. requestBTPermissions checks the permissions the platform
 * level needs and asks for any that are missing; onRequestPermissionsResult resumes the same chain
 * once the user answers. With permissions in place the adapter must be on: if it is off, the
 * system enable dialog is launched through activityResultLauncher, whose callback calls printTest
 * on success and shows a notice otherwise. Refusing the needed permissions shows a notice and
 * closes the activity.
 */
package com.mirivo.services.printing;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.mirivo.services.printing.support.devices.AutoDiscoverManager;

import java.util.HashMap;
import java.util.Map;

public class MirivoPrintSettingsActivity extends AppCompatActivity {
    /**
     * Registered as a field initializer, so it exists before the activity starts, as the
     * activity-result API requires.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                printTest();
            } else {
                Toast.makeText(this, getString(R.string.bluetooth_not_enabled), Toast.LENGTH_LONG).show();
            }
        });

    private Toolbar mToolbar;
    static final int REQUEST_BLUETOOTH_PERMISSIONS = 1989;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_branded);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MirivoPrintSettingsActivity.this.finish();
            }
        });

        setSupportActionBar(mToolbar);
        // The permission chain starts only when Bluetooth is supported; otherwise the screen just
        // shows the settings.
        if (AutoDiscoverManager.isBluetoothSupported()) {
            requestBTPermissions();
        }
    }

    private void requestBTPermissions() {
        String[] permissions;
        // From Android 12 only the scan and connect permissions are checked; below it, the
        // location permissions are added to the same request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        // A single missing permission is enough to request the whole list again.
        boolean permissionGranted = true;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                break;
            }
        }

        // Permissions come first, then the adapter, then printTest; each later step runs only when
        // the earlier ones are already satisfied.
        if (!permissionGranted)
            requestPermissions(permissions, REQUEST_BLUETOOTH_PERMISSIONS);
        else if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
            bluetoothAdapterON();
        else printTest();
    }

    private void bluetoothAdapterON() {
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The outcome arrives in the activityResultLauncher callback.
        activityResultLauncher.launch(enableBTIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, Integer> permissionsMap = new HashMap<>();
        int index = 0;

        // Pairs each requested name with the grant at the same index, so the checks below can look
        // grants up by name.
        for (String permission : permissions) {
            permissionsMap.put(permission, grantResults[index]);
            index++;
        }

        // An interrupted request delivers empty arrays
        if (permissions.length == 0) {
            return;
        }

        // The first name only confirms that this is the Bluetooth request; the checks inside look
        // at the whole map.
        switch (permissions[0]) {
            case Manifest.permission.BLUETOOTH_CONNECT:
            case Manifest.permission.BLUETOOTH_SCAN:
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later, the scan and connect grants decide whether to continue.
                    if (permissionsMap.get(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                            || permissionsMap.get(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.bt_no_permission), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                        bluetoothAdapterON();
                    else
                        printTest();
                }
                // Below Android 12 only the fine-location grant decides: a denial shows a notice
                // and closes the activity, and a grant moves on to the adapter step.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    if (permissionsMap.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.bt_no_permission), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                            bluetoothAdapterON();
                        else
                            printTest();
                    }
                }
                break;
        }
    }

    /**
     * Final step of the chain, reached once permissions are granted and the adapter is on.
     */
    private void printTest() {
    }
}
