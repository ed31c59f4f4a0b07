/*
 * Checks the Global singleton's helpers and JSONParser against the test back end: Encrypt/Decrypt
 * and aesSecurity round trips, a POST then GET of a user record whose fields carry form-reserved
 * characters, geocoding, and bitmap resizing. The nested HostGeocoder stands in for Geocoder
 * through the class's @Config and answers from a static map that each test fills before it calls
 * getLocationFromAddress.
 */
package com.prilarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The rules of Global and JSONParser every screen rests on. */
@Config(shadows = GlobalTest.HostGeocoder.class)
public class GlobalTest extends AppTest {

    /** The host's geocoder: knows the places put here, whatever Geocoder instance asks. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static, so every Geocoder instance in every test sees the same places; nothing here
         * clears it, so entries stay for the rest of the run.
         */
        static final Map<String, Address> luoghi = new HashMap<>();

        /**
         * Builds an Address that carries only the locality and the coordinates, and keys it by the
         * exact query string that must find it.
         */
        static void luogo(String nome, String citta, double lat, double lon) {
            Address a = new Address(Locale.ITALY);
            a.setLocality(citta);
            a.setLatitude(lat);
            a.setLongitude(lon);
            luoghi.put(nome, a);
        }

        /**
         * Answers the listener overload synchronously. The result list is empty for an unknown
         * name and holds at most one address, whatever max is.
         */
        @Implementation
        protected void getFromLocationName(String nome, int max, Geocoder.GeocodeListener listener) {
            List<Address> trovati = new ArrayList<>();
            if (luoghi.containsKey(nome)) trovati.add(luoghi.get(nome));
            listener.onGeocode(trovati);
        }
    }

    @Test
    public void encryptAndDecrypt() {
        Global g = Global.getSingleton();
        // Encrypt is deterministic: the same text gives the same ciphertext, which later tests
        // rely on when they compare stored fields with G.Encrypt of the expected text.
        String segreto = g.Encrypt("Zoë & co");
        assertEquals(segreto, g.Encrypt("Zoë & co"));
        assertEquals("Zoë & co", g.Decrypt(segreto));
        // Text that never came from Encrypt decrypts to an empty string rather than throwing.
        assertEquals("", g.Decrypt("mai cifrato"));
        String chiave = "0123456789abcdef";
        // A 16-character key is a valid AES-128 key length, so the round trip works; failures show
        // up as null returns, not exceptions.
        assertEquals("ciao", aesSecurity.decrypt(aesSecurity.encrypt("ciao", chiave), chiave));
        assertNull(aesSecurity.encrypt("ciao", "corta")); // not an AES key length
        assertNull(aesSecurity.decrypt("mai cifrato", chiave));
    }

    @Test
    public void jsonParserPostsAndGetsFieldsIntact() throws Exception {
        Global g = Global.getSingleton();
        // The nanoTime suffix keeps the user name and email unique across runs, so the insert does
        // not collide with an earlier record.
        String n = String.valueOf(System.nanoTime());
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("user", g.Encrypt("u" + n)));
        p.add(new BasicNameValuePair("pass", g.Encrypt("p+=&" + n)));
        p.add(new BasicNameValuePair("email", g.Encrypt(n + "@a.it")));
        p.add(new BasicNameValuePair("citta", "Forlì & Cesena = 1+1"));
        JSONObject json = new JSONParser().makeHttpRequest(Global.Http_Address + "New_Insert_User.php", "POST", p);
        assertEquals("1", json.getString("success"));

        p.clear();
        // The id_rif returned by the insert is the key used to read the same record back.
        p.add(new BasicNameValuePair("id_rif", json.getString("id_rif")));
        JSONObject c = new JSONParser().makeHttpRequest(Global.Http_Address + "get_user.php", "GET", p)
                .getJSONArray("items").getJSONObject(0);
        assertEquals("Forlì & Cesena = 1+1", c.getString("citta"));
        assertEquals(n + "@a.it", g.Decrypt(c.getString("email")));

        // Against the address nowhere() gives, makeHttpRequest returns null instead of throwing.
        assertNull(new JSONParser().makeHttpRequest(nowhere() + "get_user.php", "POST", p));
    }

    @Test
    public void locationFromAddressUsesTheGeocoder() {
        HostGeocoder.luogo("forli", "Forlì", 44.22, 12.04);
        // The locality comes back with its accent dropped ("Forlì" gives "Forli"), and the
        // coordinates land in the static Global.Lat and Global.Lon.
        assertEquals("Forli", Global.getSingleton().getLocationFromAddress("forli"));
        assertEquals(44.22, Global.Lat, 1e-9);
        assertEquals(12.04, Global.Lon, 1e-9);
        // An unknown place returns the query unchanged and leaves Lat at the earlier 44.22.
        assertEquals("Atlantide", Global.getSingleton().getLocationFromAddress("Atlantide"));
        assertEquals(44.22, Global.Lat, 1e-9);
    }

    @Test
    public void resizeKeepsTheRatio() {
        // The longer side becomes 100 and the other keeps the ratio: 400x200 gives 100x200*100/400
        // = 100x50, and portrait 300x600 gives 50x100.
        Bitmap b = Global.getSingleton().Resize(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100);
        assertEquals(100, b.getWidth());
        assertEquals(50, b.getHeight());
        b = Global.getSingleton().Resize(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888), 100);
        assertEquals(50, b.getWidth());
        assertEquals(100, b.getHeight());
    }
}
