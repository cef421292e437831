package net.zalnorio.mobilocker.helper.device.admin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.KeyChain;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.NotificationHelper;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import org.apache.http.util.ByteArrayBuffer;

public class CertUtils {

    private static final String TAG = "CertUtils";

    public static byte[] getBytes(Context context,String filename){
        File file = new File(context.getCacheDir(), filename);

        if(!file.exists()){
            return null;
        }

        FileInputStream fis = null;
        byte[] data;

        try {
            fis = new FileInputStream(file);
            data = new byte[(int) file.length()];
            int offset = 0;
            int numRead;
            while ((numRead = fis.read(data, offset, data.length - offset)) > 0) {
                offset += numRead;
            }

            return data;
        } catch (Exception e) {
            Logger.log(TAG, e);
        } finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
        }

        return null;
    }


    public static void downloadCertificate(Context context,String certURL, String file) {
        try
        {
            URL url = new URL(certURL);
            File outputFile =  new File(context.getCacheDir(), file);
            HttpURLConnection connection;

            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            InputStream inputStream = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            ByteArrayBuffer baf = new ByteArrayBuffer(20000);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(baf.toByteArray());
            fos.flush();
            fos.close();

            FileInputStream fis = new FileInputStream(outputFile);
        }

        catch (final IOException e)
        {
            Logger.log(TAG, e);
        }
    }

    private static void writeCertToDownloads(Context context, String certName, byte[] bytes) {
        try {

            ContentValues values = new ContentValues();
            values.put(MediaStore.DownloadColumns.DISPLAY_NAME, certName);
            values.put(MediaStore.DownloadColumns.MIME_TYPE, "application/x-x509-user-cert");
            values.put(MediaStore.DownloadColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/applocker");

            ContentResolver resolver = context.getContentResolver();

            final Uri contentUri = MediaStore.Files.getContentUri("external");
            String filters = MediaStore.DownloadColumns.RELATIVE_PATH + "=? AND " + MediaStore.DownloadColumns.DISPLAY_NAME + "=?";
            String[] filterArgs = new String[]{Environment.DIRECTORY_DOWNLOADS + "/applocker/", certName + ".crt"};
            Uri itemUri = null;

            if(contentUri == null) {
                // We can't get the URI of the download directory
                Logger.log(TAG, "can't get download folder uri");
                return;
            }

            Cursor cursor = resolver.query(contentUri,
                    new String[]{MediaStore.DownloadColumns._ID},
                    filters, filterArgs, null);

            if(cursor != null && cursor.getCount() > 0) {
                // We found our item already, get its URI
                if(cursor.moveToFirst()) {
                    itemUri = ContentUris.withAppendedId(
                            contentUri, cursor.getLong(
                                    cursor.getColumnIndexOrThrow(MediaStore.DownloadColumns._ID)));
                }
                cursor.close();
            } else {
                // Create the item
                itemUri = resolver.insert(contentUri, values);
            }

            if(itemUri == null) {
                // We can't create the item at all
                Logger.log(TAG, "can't get update cert file");

                return;
            }

            OutputStream out = resolver.openOutputStream(itemUri);
            if(out == null) {
                // We can't open an output stream to the item
                Logger.log(TAG, "can't create output stream");

                return;
            }

            // Write the bytes to the item
            out.write(bytes);

            out.close();

        } catch(Exception e) {
            Logger.log(TAG, e);
        }
    }


    public static boolean checkCertificate(String name) {

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");

            if (keyStore != null) {

                Logger.log(TAG, "Keystore exists.");

                keyStore.load(null, null);

                Enumeration<String> aliases = keyStore.aliases();

                while (aliases.hasMoreElements()) {
                    final String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

                    if (cert != null && cert.getIssuerDN().getName().toLowerCase().contains(name.toLowerCase())) {
                            return true;
                        }
                    }
            } else {
                Logger.log(TAG, "Keystore does not exist.");
            }
        } catch (IOException | NoSuchAlgorithmException | CertificateException |
                KeyStoreException e) {
            Logger.log(TAG, e);

        }

        return false;
    }

    public static void installCertificate(Context context, String url, String file, String name){
        installCertificate(context, url, file, name, false);
    }

    public static void installCertificate(Context context, String url, String file, String name, boolean overwrite){
        Logger.log(TAG, "Certificate URL: " + url);
        Logger.log(TAG, "Certificate Filename: " + file);
        Logger.log(TAG, " Name: " + name);

        boolean certInstalled = !overwrite && checkCertificate(name);

        Logger.log(TAG, "Certificate: " + name + " exists: " + certInstalled);

        if (!certInstalled) {
            // certificate does NOT exist

            if (url != null) {
                downloadCertificate(context, url, file);
            }

            if (Constants.KNOX_AVAILABLE) {

                // KNOX Installation.
                Logger.log( TAG, "KNOX Installed.  Attempting to install Certificate." );
                SAUtils.installCACert(context, Constants.edm, file, name);

            } else if( Constants.TEST_DEVICE_OWNER) {

                Logger.log( TAG, "Device Owner.  Attempting to install Certificate." );
                DeviceOwnerUtils.installCertificate(context,file);

            } else {

                byte[] bytes = getBytes(context,file);
                if (bytes != null) {
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        writeCertToDownloads(context, name, bytes);
                    }

                    showCertConfirmDialog(context, () -> {

                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            Logger.log(TAG, "We should trigger an intent to install the cert.");
                            // We will install the cert
                            Intent intent = KeyChain.createInstallIntent();
                            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, bytes);
                            intent.putExtra(KeyChain.EXTRA_NAME, name);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Logger.log(TAG, e);
                            }
                        } else {
                            // Let's show the security settings instead.
                            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Logger.log(TAG, e);
                            }
                        }
                    });
                }
            }
        }
    }

    public static void showCertInstallDialogForAndroidQ(final Context context) {

        // Android R and up only.
        // Just show the dialog
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return;
        }

        showCertConfirmDialog(context, () -> {
            // Let's show the security settings instead.
            Intent intent = new Intent( Settings.ACTION_SECURITY_SETTINGS );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(intent);
            } catch(Exception e) {
                Logger.log(TAG, e);
            }
        });
    }

    private static void showCertConfirmDialog(final Context context, final Runnable onOKClicked) {
        if (MainActivity.getInstance() != null &&
                !MainActivity.getInstance().paused) {
            // Let's only run this on an active activity or else the dialog will not be shown.
            MainActivity.getInstance().runOnUiThread(() -> {
                String installCertRequest = context.getString(R.string.cert_install_request);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    installCertRequest = context.getString(R.string.android_r_cert_request);

                }
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(MainActivity.getInstance());
                builder.setTitle(context.getString(R.string.app_name))
                        .setMessage(context.getString(R.string.app_name)
                                + " " + installCertRequest)
                        .setPositiveButton(context.getString(R.string.ok),
                                (dialog, whichButton) -> {
                                    // the dismiss listener runs the action
                                    dialog.dismiss();
                                }
                        )
                        .setOnDismissListener(dialog -> {
                                    onOKClicked.run();
                                }
                        );
                builder.show();
            });

            return;
        }

        // OK we could not show the alertdialog.
        // ensure that the notification is shown so that the user can install it later
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            showInstallCertNotification(context);
        }
    }

    private static void showInstallCertNotification(Context context) {

        NotificationHelper.showNotification(context, NotificationHelper.CERTIFICATE_CHANNEL_ID,
                R.string.certificate_installation_required,
                R.string.please_install_certificate,"net.zalnorio.mobilocker.locker.install_certs");

    }

    public static boolean areAllCertsInstalled(Context context) {

        Set<String> certs = PrefUtils.prefs(context).getStringSet("cert_names", new HashSet<>());

        for(String s: certs){
            if(!checkCertificate(s)){
                return false;
            }
        }

        return true;
    }
}
