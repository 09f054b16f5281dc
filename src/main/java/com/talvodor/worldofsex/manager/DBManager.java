package com.talvodor.worldofsex.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvodor.worldofsex.database.CountriesDbHelper;
import com.talvodor.worldofsex.model.CountryProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acceso a la base de datos de países usando SQLiteOpenHelper.
 */

public class DBManager {
    private CountriesDbHelper cdbh;
    private SQLiteDatabase sqldb;

    /**
     * Opens the database once here. Every query method below reuses this handle, so calling them
     * after close() throws inside their try blocks and they return their empty or default value.
     */
    public DBManager(Context context, boolean needDatabase) {
        cdbh = new CountriesDbHelper(context, needDatabase);
        sqldb = cdbh.getWritableDatabase();
    }

    public DBManager(Context context) {
        cdbh = new CountriesDbHelper(context, false);
        sqldb = cdbh.getWritableDatabase();
    }

    /**
     * Closes the helper first, then the handle if it is still open. The object cannot be reused
     * afterwards.
     */
    public void close() {
        if (cdbh!=null) cdbh.close();
        if (sqldb != null && sqldb.isOpen()) sqldb.close();
    }

    public SQLiteDatabase getSqldb() {
        return sqldb;
    }

    /**Retorna una lista con todos los países existentes. Para perfiles.
     *
     * @return Lista con todos los países.
     */
    public List<CountryProfile> getAllCountriesForProfile() {
        // Comprobar si el idioma elegido es español
        Locale locale = Locale.getDefault();
        // getLanguage() compares only the language part, so every Spanish region, such as es_ES or
        // es_MX, selects name_es.
        boolean isSpanish = locale.getLanguage().equals("es");
        // Si es español se utiliza name_es, si no, solo name.
        String nameColumn = isSpanish ? "name_es" : "name";
        // Column order matters: index 0 is _id and index 1 is the localized name read below.
        String[] columns = new String[]{
                "_id",
                nameColumn};
        // The list is sorted by the name in the chosen language, so the order changes with the
        // device language.
        String sort = nameColumn + " ASC";
        List<CountryProfile> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Se abre el cursor con todos los registros.
            cursor = sqldb.query("countries",
                    columns, null, null, null, null, sort);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CountryProfile c = new CountryProfile(cursor.getString(0), cursor.getString(1));
                    list.add(c);
                }while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any query error is only logged. The caller gets whatever rows were read before the
            // error, possibly an empty list.
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return list;
    }

    /**Retorna un objeto CountryProfile en base al código del país.
     *
     * @return CountryProfile.
     */
    public CountryProfile getCountryProfile(String ID) {
        // Comprobar si el idioma elegido es español
        Locale locale = Locale.getDefault();
        boolean isSpanish = locale.getLanguage().equals("es");
        // Si es español se utiliza name_es, si no, solo name.
        String nameColumn = isSpanish ? "name_es" : "name";
        String[] columns = new String[]{
                "_id",
                nameColumn};
        // Stays null when no row matches or the query fails, so callers must handle null.
        CountryProfile cp = null;

        //Sentencia de consulta.
        String SELECT_COUNTRY = "_id=?";
        Cursor cursor = null;
        try {
            // Obtenemos todos los registros desde la query.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, new String[]{ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Every matching row replaces cp, so if _id were repeated the last row would win.
                // The passed ID is used as the profile id rather than column 0.
                do {
                    // Formamos el perfil si se obtiene al menos un resultado.
                    cp = new CountryProfile(ID, cursor.getString(1));
                }while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return cp;
    }

    /**Obtiene el nivel de un país determinado.
     *
     * @param ID
     * @return Nivel.
     */
    public int getCountryLevel(String ID) {
        // Only the level column is read. Its index is looked up by name below.
        String[] columns = new String[]{
                "level"};

        // Iniciar nivel por defecto.
        int level = 0;

        //Sentencia de consulta.
        String SELECT_COUNTRY = "_id=?";
        // level stays 0 when the ID is unknown or the query fails, so an unknown country cannot be
        // told apart from one at level 0.
        Cursor cursor = null;
        try {
            // Obtenemos todos los registros desde la query.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, new String[]{ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Obtener el valor del cursor y asignarlo a la variable.
                    level = cursor.getInt(cursor.getColumnIndex("level"));
                }while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        // Devolver nivel.
        return level;
    }

    /**Actualiza el nivel de un país en base a su código.
     *
     * @param ID
     * @param level
     * @return Boolean resultado de la actualización.
     */
    public boolean updateCountryLevel(String ID, int level) {
        // Sentencia WHERE.
        String SELECT_COUNTRY = "_id=?";
        // Valores.
        ContentValues cv = new ContentValues();
        // Only level is written. No other column of the row changes.
        cv.put("level", level);
        int result = 0;
        try {
            // Actualizar y retornar el número de filas alteradas.
            result = sqldb.update(
                    "countries",
                    cv, SELECT_COUNTRY,
                    new String[]{ID});
        }catch(Exception e) {
            e.printStackTrace();
        }
        // This is true only when at least one row was updated. It is false for an unknown ID and
        // for a logged exception.
        return result > 0;
    }

    /**Retorna el número total de países con el nivel especificado por parámetro.
     *
     * @param level
     * @return Número de países.
     */
    public int getCountriesCount(int level) {
        // Only _id is fetched because the count comes from the number of cursor rows, not from a
        // COUNT query.
        String[] columns = new String[]{"_id"};
        // Consulta para obtener países con el nivel indicado por parámetro.
        String SELECT_COUNTRY = "level=?";
        // The level is bound as a string argument, for example level 3 becomes "3".
        String levelS = String.valueOf(level);
        int size = 0;
        Cursor cursor = null;
        try {
            // Obtener registros.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, new String[]{levelS}, null, null, null);
            // El tamaño del conteo es igual al tamaño de los registros.
            if(cursor != null) size = cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return size;
    }

    /**Retorna el número total de países que contienen un nivel superior a 0.
     *
     * @return Número de países marcados.
     */
    public int getAllMarkedCountries() {
        // Counts the same rows as needToCheckServer, but takes the 0 as a bound argument.
        String[] columns = new String[]{"_id"};
        // Consulta para obtener países con un nivel al menos 1.
        String SELECT_COUNTRY = "level>?";
        String levelS = String.valueOf(0);
        int size = 0;
        Cursor cursor = null;
        try {
            // Obtener registros.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, new String[]{levelS}, null, null, null);
            // El tamaño del conteo es igual al tamaño de los registros.
            if(cursor != null) size = cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return size;
    }

    /**Retorna una lista con todos los nombres de los países existentes.
     *
     * @return Lista de nombres de todos los países.
     */
    public List<String> getAllCountriesNames() {
        // Comprobar si el idioma elegido es español
        Locale locale = Locale.getDefault();
        boolean isSpanish = locale.getLanguage().equals("es");
        // Si es español se utiliza name_es, si no, solo name.
        String nameColumn = isSpanish ? "name_es" : "name";
        // No sort order is given, so the list order is whatever SQLite returns, unlike
        // getAllCountriesForProfile.
        String[] columns = new String[]{nameColumn};
        List<String> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Obtener registros.
            cursor = sqldb.query("countries",
                    columns, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                }while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return list;
    }

    /**Obtiene el nombre de un país a partir de su código, en español
     * en caso de que se utilice.
     *
     * @param ID
     * @return Nombre del país en base a ID
     */
    public String getCountryName(String ID) {
        // Comprobar si el idioma elegido es español
        Locale locale = Locale.getDefault();
        boolean isSpanish = locale.getLanguage().equals("es");
        // Si es español se utiliza name_es, si no, solo name.
        String nameColumn = isSpanish ? "name_es" : "name";
        String[] columns = new String[]{nameColumn};

        // Consulta.
        String SELECT_COUNTRIES = "_id=?";
        // Returns "" when there is no match or an error, never null from this method itself.
        String countryName = "";
        Cursor cursor = null;
        try {
            // Obtener registros.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRIES, new String[]{ID},
                    null, null, null);

            // Only the first matching row is used.
            if (cursor != null && cursor.moveToFirst()) {
                // Obtener un nombre a partir del primer registro.
                countryName = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return countryName;
    }

    /**Obtiene el código de un país a partir de su nombre.
     *
     * @param name
     * @return Código de país retornado por la consulta
     */
    public String getCountryId(String name) {
        // Comprobar si el idioma elegido es español
        Locale locale = Locale.getDefault();
        // The name must be in the current device language. A Spanish name looked up on a
        // non-Spanish device returns "".
        boolean isSpanish = locale.getLanguage().equals("es");
        String[] columns = new String[]{"_id"};

        //Sentencia de consulta: si es español se utiliza name_es, si no, solo name.
        String SELECT_COUNTRY = isSpanish ?
                "name_es=?"
                : "name=?";

        String countryId = "";
        Cursor cursor = null;
        try {
            // Obtenemos desde la query, donde concuerda el nombre.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, new String[]{name},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Obtener un código a partir del primer registro.
                countryId = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return countryId;
    }

    /**
     * Always matches the name column whatever the device language, so the address text must match
     * that column exactly.
     */
    public String getCountryIdFromAddress(String address) {
        String[] columns = new String[]{"_id"};
        //Sentencia de consulta.
        String SELECT_COUNTRY = "name=?";
        // An empty string means no country matched.
        String countryId = "";
        Cursor cursor = null;
        try {
            // Obtenemos desde la query, donde concuerda el nombre.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, new String[]{address},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Obtener un código a partir del primer registro.
                countryId = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return countryId;
    }

    /**Obtiene la versión corta del código del país, en base a su código.
     *
     * @param ID
     * @return Código guardado.
     */
    public String getCountryCode(String ID) {
        String[] columns = new String[]{"code"};

        //Sentencia de consulta.
        String SELECT_COUNTRY = "_id=?";

        String countryCode = "";
        Cursor cursor = null;
        try {
            // Obtenemos desde la query, donde concuerda el código.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, new String[]{ID}, null, null, null);
            // Obtener registros.
            if (cursor != null && cursor.moveToFirst()) {
                // Obtener código a partir del primer registro.
                countryCode = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return countryCode;
    }

    public byte[] getCountryFlag(String ID) {
        String[] columns = new String[]{"flag"};
        //Sentencia de consulta.
        String SELECT_COUNTRY = "_id=?";
        // An empty array, not null, is returned when no row matches or the query fails.
        byte[] flag = new byte[0];
        Cursor cursor = null;
        try {
            // Obtenemos desde la query, donde concuerda el código.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, new String[]{ID},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Obtener la bandera a partir del primer registro.
                flag = cursor.getBlob(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return flag;
    }

    public byte[] getCountryFlagByName(String name) {
        // Comprobar si el idioma elegido es español
        Locale locale = Locale.getDefault();
        // Same language rule as getCountryId: the name must match the column for the current
        // locale.
        boolean isSpanish = locale.getLanguage().equals("es");
        String[] columns = new String[]{"flag"};

        //Sentencia de consulta.
        String SELECT_COUNTRY = isSpanish ? "name_es=?"
                : "name=?";

        byte[] flag = new byte[0];
        Cursor cursor = null;
        try {
            // Obtenemos desde la query, donde concuerda el nombre.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, new String[]{name}, null, null, null);
            // Obtener registros.
            if (cursor != null && cursor.moveToFirst()) {
                // Obtener la bandera a partir del primer registro.
                flag = cursor.getBlob(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return flag;
    }

    /**
     * True only when no country has a level above 0, that is, when nothing is marked locally. Any
     * marked country returns false.
     */
    public boolean needToCheckServer() {
        String[] columns = new String[]{"_id"};
        //Sentencia de consulta.
        String SELECT_COUNTRY = "level>0";
        Cursor cursor = null;
        int size = 0;
        try {
            // Obtenemos desde la query los países con nivel superior a 0.
            cursor = sqldb.query("countries",
                    columns, SELECT_COUNTRY, null,
                    null, null, null);
            // El tamaño del conteo es igual al tamaño de los registros.
            if (cursor != null) size = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return size == 0;
    }
}
