/*
 * Shows a Maply globe where each country is drawn from a GeoJSON raw resource and colored by the
 * level stored in DBManager. When the controller starts, controlHasStarted copies the mbtiles
 * asset into private storage, adds it as the base tile layer, and calls listRaw. listRaw adds each
 * country twice, as an outline and as a filled shape, and keeps both Country records in objects
 * under the GeoJSON id. Taps go through userDidSelect to manageSelection, which highlights the
 * outline and opens the country dialog. When a level is chosen in the dialog, it is saved to the
 * database, the fill is recolored, the legend is refreshed and the change is passed to
 * UserManager. lastCountry links selection and movement, so the highlighted outline can be set
 * back to the plain style later.
 */
package com.talvodor.worldofsex.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.activities.MainActivity;
import com.talvodor.worldofsex.manager.DBManager;
import com.talvodor.worldofsex.manager.DialogManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.Country;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.GlobeMapFragment;
import com.mousebird.maply.MBTiles;
import com.mousebird.maply.MBTilesImageSource;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.SelectedObject;
import com.mousebird.maply.Shape;
import com.mousebird.maply.ShapeInfo;
import com.mousebird.maply.ShapeSphere;
import com.mousebird.maply.SphericalMercatorCoordSystem;
import com.mousebird.maply.VectorInfo;
import com.mousebird.maply.VectorObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragmento que muestra el globo de Maply.
 * <p>
 * Referencias hechas en el fragmento en la documentación.
 *
 */
public class GlobeFragment extends GlobeMapFragment {

    /**
     * Outline (vector type 0) of the most recently selected country. It is restored to the plain
     * style when another country is selected or the globe starts moving. It stays set after that,
     * so each later move applies the plain style again.
     */
    private Country lastCountry;

    /**
     * Keyed by the GeoJSON "id" attribute. Each list holds the outline Country (vector type 0) and
     * then the fill Country (type 1). listRaw builds these lists and manageSelection rebuilds one
     * after an update.
     */
    private HashMap<String,List<Country>> objects = new HashMap<>();

    /**
     * Counts successful level updates between interstitial attempts. It starts at 2, so the first
     * update tries to show one. If it is shown the counter drops to 0 and counts up 1, 2 over the
     * next two updates, and the update after that tries again. If showInterstitial returns false
     * the counter stays at 2, so the next update tries again.
     */
    private int showed = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        // The superclass call creates baseControl. Its content view is returned instead of a view
        // inflated from a layout.
        super.onCreateView(inflater, container, inState);
        return baseControl.getContentView();

    }

    /**
     * Indica el tipo de mapa a utilizar en este caso Globe
     *
     * @return MapDisplayType
     */
    @Override
    protected GlobeMapFragment.MapDisplayType chooseDisplayType() {
        return MapDisplayType.Globe;
    }

    /**
     * Como MacplyController ha arramcado ahora toca pintar nuestros datos de los mbtiles
     */
    @Override
    protected void controlHasStarted() {

        // Manage the mbtiles files
        File mbtilesFile = getMbTileFile("empty.mbtiles",
                "map.mbtiles");
        // Stays null when the asset could not be copied. In that case the dialog only informs the
        // user and the base layer below is still built with this null source.
        MBTilesImageSource tileSource = null;
        if (mbtilesFile != null && mbtilesFile.exists()) {
            com.mousebird.maply.MBTiles mbtiles = new MBTiles(mbtilesFile);
            tileSource = new MBTilesImageSource(mbtiles);

        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.stMissingMBTiles)
                    .setMessage(R.string.stMissingMBTilesDesc)
                    .setPositiveButton(android.R.string.yes, new DialogInterface
                            .OnClickListener() {
                        // Empty handler, so the button only dismisses the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

        SphericalMercatorCoordSystem coordSys = new SphericalMercatorCoordSystem();
        // Ocean color applied to the base layer, which has draw priority MAX_VALUE - 3. That
        // places it under the fills (-2), the outlines (-1) and the highlighted outline
        // (MAX_VALUE).
        QuadImageTileLayer baseLayer = new QuadImageTileLayer(globeControl, coordSys, tileSource);
        baseLayer.setColor(ActivityCompat.getColor(getActivity().
                getApplicationContext(), R.color.blue_ocean));
        baseLayer.setDrawPriority(Integer.MAX_VALUE - 3);
        baseLayer.setImageDepth(1);
        baseLayer.setSingleLevelLoading(false);
        baseLayer.setUseTargetZoomLevel(false);
        baseLayer.setCoverPoles(true);
        baseLayer.setHandleEdges(true);

        // Tie in to the touch events
        globeControl.gestureDelegate = this;
        // Setting gestureDelegate just above sends globeDidStartMoving and userDidSelect to this
        // fragment. The zoom range is limited to 0.2 through 1.5.
        globeControl.setZoomLimits(0.2,
                1.5);

        // Add the layer as a base layer
        globeControl.addLayer(baseLayer);
        // Country vectors are added after the base layer so globeControl is ready. updateView runs
        // afterwards and reads its counts from the same database.
        listRaw();

        // Posición inicial del globo
        globeControl.animatePositionGeo(0.0646,
                0.7054,
                1.0, 1.0);

        // Aplica la leyenda de nivel mínimo de cada zona.
        updateView();
    }

    /**
     * Lee los archivos de assets/raw que corresponde
     * a la información del juego
     */
    private void listRaw() {
        // Every public field of R.raw is read by reflection, so every raw resource is treated as
        // the GeoJSON of one country.
        Field[] fields = R.raw.class.getFields();

        // Referencia a la Base de Datos.
        DBManager db = new DBManager(getActivity().getApplicationContext());

        try {
            for (Field f : fields) {
                // Nombre de la raw.
                Log.i("Raw Asset: ", f.getName());
                // The field is a static int, so getInt ignores the object argument and returns the
                // resource id.
                int rawId = f.getInt(f);
                // If reading fails this may be an empty or partial string. fromGeoJSON then fails,
                // and the resource is skipped without stopping the loop.
                String entry = getJSON(rawId);

                // Creando el Vector de países general.
                VectorInfo vectorInfo = new VectorInfo();
                // Style of the plain outline. selectable lets taps on the country reach
                // userDidSelect.
                vectorInfo.setLineWidth(3.f);
                vectorInfo.setDrawPriority(Integer.MAX_VALUE - 1);
                VectorObject vecObj = new VectorObject();
                vecObj.selectable = true;

                if (vecObj.fromGeoJSON(entry)) {
                    // Capacity 2, for the outline and the fill.
                    List<Country> componentObjects = new ArrayList<>(2);

                    // Obtiene el id del pais de geoJson
                    String countryIdJ = vecObj.getAttributes().getString("id");

                    // Obtiene el estado del juego del país
                    int level = db.getCountryLevel(countryIdJ);
                    String countryName = db.getCountryName(countryIdJ);
                    String countryCode = db.getCountryCode(countryIdJ);
                    byte[] bitmapdata = db.getCountryFlag(countryIdJ);

                    // ThreadCurrent adds the vector on the calling thread. The returned
                    // ComponentObject is the handle changeVectors uses later to restyle this
                    // outline.
                    ComponentObject countryComp = globeControl.addVector(vecObj,
                            vectorInfo, MaplyBaseController.ThreadMode.ThreadCurrent);

                    // Vector type 0 marks this record as the outline. manageSelection relies on
                    // this value to tell it apart from the fill.
                    Country countryBorder = new Country(countryIdJ, countryName, countryCode,
                            level, countryComp, 0, bitmapdata);
                    componentObjects.add(countryBorder);

                    // A fresh VectorInfo is created so the fill does not take on the outline's
                    // line width of 3 or its priority of MAX_VALUE - 1.
                    vectorInfo = new VectorInfo();
                    switch (level) {
                        case 100:
                            vectorInfo.setColor(ActivityCompat.
                                    getColor(getActivity().getApplicationContext(),
                                    R.color.kisses));
                            vectorInfo.setFilled(true);
                            vectorInfo.setDrawPriority(Integer.MAX_VALUE - 2);
                            break;

                        case 101:
                            vectorInfo.setColor(ActivityCompat.
                                    getColor(getActivity().getApplicationContext(),
                                    R.color.more));
                            vectorInfo.setFilled(true);
                            vectorInfo.setDrawPriority(Integer.MAX_VALUE - 2);
                            break;

                        default:
                            vectorInfo.setColor(ActivityCompat.
                                    getColor(getActivity().getApplicationContext(),
                                    R.color.gray));
                            vectorInfo.setFilled(true);
                            vectorInfo.setDrawPriority(Integer.MAX_VALUE - 2);
                            break;
                    }
                    // Colocando los filled en el mapa.
                    countryComp = globeControl.addVector(vecObj, vectorInfo,
                            MaplyBaseController.ThreadMode.ThreadCurrent);
                    // The same vecObj is added a second time as a filled shape, and this record
                    // gets vector type 1.
                    Country countryFill = new Country(countryIdJ, countryName, countryCode,
                            level, countryComp, 1, bitmapdata);
                    componentObjects.add(countryFill);

                    // Guardando los datos de los países en un HashMap
                    objects.put(countryIdJ, componentObjects);
                }

            }
        } catch (Exception e) {
            // Any exception ends the whole loop. Countries added before the failure stay on the
            // globe and in objects, and the finally block still closes db.
            e.printStackTrace();
        } finally {
            // Liberando Recursos.
            db.close();
        }
    }

    /**
     * Obtiene el archivo JSON que tiene los datos de la información
     * de los Países de una manera .
     * @param id raw id para acceder a los recursos del proyecto.
     * @return JSON conversión del archivo de texto a formato String.
     */
    private String getJSON(int id) {
        // Reads the raw resource as UTF-8 in chunks of 1024 chars into a StringWriter. On an
        // exception it returns whatever had been read up to that point.
        InputStream is = getResources().openRawResource(id);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            // The stream is closed only when reading finishes normally.
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String jsonString = writer.toString();

        return jsonString;
    }

    /**
     * Inserta puntos en el globo para indicar las capitales de los países.
     */
    private void insertSpheres() {
        List<Shape> shapes = new ArrayList<>();

        ShapeSphere shape = new ShapeSphere();
        Point2d pt = Point2d.FromDegrees(-94.58,39.1);
        shape.setLoc(pt);
        shape.setRadius(0.04f);
        shapes.add(shape);

        // Plot the Capitol Building
        shape = new ShapeSphere();
        pt = Point2d.FromDegrees(-77.036667,
                38.895111);
        shape.setLoc(pt);
        shape.setRadius(0.1f);
        shapes.add(shape);

        // Antartica
        shape = new ShapeSphere();
        pt = Point2d.FromDegrees(166.666667, -77.85);
        shape.setLoc(pt);
        shape.setRadius(0.2f);
        shapes.add(shape);

        shape = new ShapeSphere();
        pt = Point2d.FromDegrees(17.083611, -22.570000);
        shape.setLoc(pt);
        shape.setRadius(0.08f);
        shapes.add(shape);

        // Set up a shape info to describe common attributes of the shapes
        ShapeInfo shapeInfo = new ShapeInfo();
        shapeInfo.setColor(0.7f, 0.2f, 0.7f, 0.8f);
        shapeInfo.setDrawPriority(1000000);

        // Add them to the globe
        globeControl.addShapes(shapes, shapeInfo, MaplyBaseController.ThreadMode.ThreadCurrent);
    }

    /**
     * Extrae el archivo mbtile de los assets y lo pasa a la aplicacion internamente
     *
     * @param assetMbTile    Nombre de MbTile en assets
     * @param mbTileFilename Nombre de MbTile para la app
     * @return File mbTile
     */
    private File getMbTileFile(String assetMbTile, String mbTileFilename) {

        // Resolves the private "mbtiles" app directory. Every file in it is deleted before the
        // copy, so the asset is normally copied fresh each time.
        ContextWrapper cw =
                new ContextWrapper(getActivity().getApplicationContext());

        File directory = cw.getDir("mbtiles",
                Context.MODE_PRIVATE);

        if (directory.exists()) {
            // listFiles can return null, for example if the path is not a directory. The loop does
            // not check for that.
            File[] files = directory.listFiles();
            for (File file : files) {
                file.delete();
            }
        }

        InputStream input = null;
        OutputStream output = null;
        AssetManager am = getActivity().getApplicationContext().getAssets();

        File localMBTile = null;

        try {
            // The asset is opened before localMBTile is assigned. If the asset is missing, the
            // IOException leaves localMBTile null, and the caller then shows the missing-tiles
            // dialog.
            input = am.open(assetMbTile);
            localMBTile = new File(directory, mbTileFilename);
            // Because the directory was just emptied, this is true only if a delete above failed.
            if(localMBTile.exists()){
                return localMBTile;
            }
            output = new FileOutputStream(localMBTile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in blocks of 1024 bytes until read returns -1 at end of stream. If an
            // IOException happens partway, localMBTile is already set and the caller gets a
            // partial file.
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Streams are closed after the try block, so they are closed whether the copy succeeded or
        // failed.
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return localMBTile;
    }

    /**
     * Se llama cuando el globo empieza a moverse: cierra el menú y
     * limpia el borde del último país seleccionado.
     *
     * @param globeControl The element that fired the event.
     * @param userMotion   User motion
     */
    @Override
    public void globeDidStartMoving(GlobeController globeControl, boolean userMotion) {
        // getActivity() is null when the fragment is detached, and then nothing is changed.
        if (getActivity() != null) {
            FloatingActionsMenu fabMenu = getActivity()
                    .findViewById(R.id.fabMenu);
            if (fabMenu != null && fabMenu.isExpanded()) {
                fabMenu.collapse();
            }
            if (lastCountry != null) {
                // Restores the plain outline style used in listRaw: width 3 and priority MAX_VALUE
                // - 1, with no color set.
                VectorInfo vectorInfo = new VectorInfo();
                vectorInfo.setLineWidth(3.f);
                vectorInfo.setDrawPriority(Integer.MAX_VALUE - 1);
                globeControl.changeVectors(lastCountry.getComponentObject(),
                        vectorInfo,
                        MaplyBaseController.ThreadMode.ThreadCurrent);
            }
        }
    }

    /**
     * Se llama e el usuario selecciona un objeto
     *
     * @param globeControl Controlador que gestiona la selección
     * @param selObjs      Objeto seleccionado
     * @param loc          Ubigeo geográfico
     * @param screenLoc    Segundo punto de selección
     */
    @Override
    public void userDidSelect(GlobeController globeControl, SelectedObject selObjs[],
                              Point2d loc, Point2d screenLoc) {
        // Only VectorObjects count. The first one found is kept, and manageSelection runs once for
        // each later entry equal to it. A tap that returns just one vector therefore selects
        // nothing.
        VectorObject firstVector = null;
        for (SelectedObject obj : selObjs) {
            if (obj.selObj instanceof VectorObject) {
                if (firstVector == null) {
                    firstVector = (VectorObject) obj.selObj;
                } else {
                    if(firstVector.equals(obj.selObj)){
                        manageSelection(obj);
                    }
                }
            }
        }
    }

    /**
     * Maneja la acción de selección del área en el globo.
     *
     * @param obj Objeto seleccionado
     */
    private void manageSelection(SelectedObject obj) {

        VectorObject selectedVector = (VectorObject) obj.selObj;
        // The GeoJSON id is the key listRaw used for objects.
        final String idObject = selectedVector.getAttributes().getString("id");
        List<Country> countries = objects.get(idObject);

        Country theBorder = null;
        Country theFill = null;
        // Each record goes to theBorder or theFill according to its vector type: 0 is the outline
        // and anything else is the fill.
        for (Country c : countries) {
            if (c.getVectorType() == 0) {
                theBorder = c;
            } else {
                theFill = c;
            }
        }

        // The earlier highlight is reset first, so at most one outline is highlighted at a time.
        if (lastCountry != null) {
            VectorInfo vectorInfo = new VectorInfo();
            vectorInfo.setLineWidth(3.f);
            vectorInfo.setDrawPriority(Integer.MAX_VALUE - 1);
            globeControl.changeVectors(lastCountry.getComponentObject(),
                    vectorInfo,
                    MaplyBaseController.ThreadMode.ThreadCurrent);
        }

        if (theBorder != null && theFill != null) {
            // Draws the outline black, 10 wide, at priority MAX_VALUE, above every other layer.
            lastCountry = theBorder;
            // Pinta los bordes si es que está seleccionado
            VectorInfo vecInfo = new VectorInfo();
            vecInfo.setColor(Color.BLACK);
            vecInfo.setDrawPriority(Integer.MAX_VALUE);
            vecInfo.setLineWidth(10.f);

            globeControl.changeVectors(theBorder.getComponentObject(),
                    vecInfo,
                    MaplyBaseController.ThreadMode.ThreadCurrent);

            // Final copies so the anonymous dialog listener can capture them.
            final Country finalTheFill = theFill;
            final Country finalTheBorder = theBorder;

            DialogManager.showCountryDialog(getActivity(), finalTheFill,
                    new DialogManager.OnDialogEventListener() {
                @Override
                public void dialogEvent(int type) {
                    // type is the level chosen in the dialog. Only 0, 100 and 101 are handled,
                    // each with the same colors listRaw uses. Any other value leaves updated false
                    // and shows the error toast.
                    boolean updated = false;
                    // Actualiza los cambios en el juego
                    VectorInfo update = new VectorInfo();
                    DBManager db = new DBManager(getActivity().getApplicationContext());
                    switch (type) {
                        case 0:
                            update.setColor(ActivityCompat.
                                    getColor(getActivity().getApplicationContext(),
                                    R.color.gray));
                            update.setFilled(true);
                            update.setDrawPriority(Integer.MAX_VALUE - 2);
                            // updated is true only if the database accepted the new level. The map
                            // is recolored only in that case.
                            updated = db.updateCountryLevel(finalTheFill.getCountryId(), type);
                            db.close();
                            break;
                        case 100:
                            update.setColor(ActivityCompat.
                                    getColor(getActivity().getApplicationContext(),
                                    R.color.kisses));
                            update.setFilled(true);
                            update.setDrawPriority(Integer.MAX_VALUE - 2);
                            updated = db.updateCountryLevel(finalTheFill.getCountryId(), type);
                            db.close();
                            break;
                        case 101:
                            update.setColor(ActivityCompat.
                                    getColor(getActivity().getApplicationContext(),
                                    R.color.more));
                            update.setFilled(true);
                            update.setDrawPriority(Integer.MAX_VALUE - 2);
                            updated = db.updateCountryLevel(finalTheFill.getCountryId(), type);
                            db.close();
                            break;
                    }

                    // Actualizando el país en el mapa.
                    if(updated) {
                        // Recolors the fill with the style picked above, then refreshes the legend
                        // counts from the database.
                        globeControl.changeVectors(finalTheFill.getComponentObject(),
                                update, MaplyBaseController.ThreadMode.ThreadCurrent);
                        updateView();

                        // Se debe actualizar el valor en la lista.
                        int previousLevel = finalTheFill.getLevelCompleted();
                        finalTheFill.setLevelCompleted(type);
                        // countries is the same list that objects holds. It is refilled in the
                        // order outline then fill, which is the order listRaw used.
                        countries.clear();

                        countries.add(finalTheBorder);
                        countries.add(finalTheFill);
                        objects.remove(idObject);
                        objects.put(idObject, countries);

                        // The updated fill Country is passed on only after the local database and
                        // the map have changed.
                        UserManager.updateCountryInFB(getActivity(), finalTheFill);

                        UserManager.updateUserApp(getActivity().getApplicationContext(),
                                FirebaseManager.getUserApp(), type , previousLevel, 0);

                        // Interstitial attempts are limited by the showed counter and happen only
                        // when the host is MainActivity.
                        if (getActivity() instanceof MainActivity) {
                            if (showed == 2){
                                if (((MainActivity) getActivity()).showInterstitial()) {
                                    showed = 0;
                                }
                            } else {
                                showed++;
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(),
                                R.string.stCountryUpdateError,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Actualiza los textos de la cantidad de paises con el
     * nivel correspondiente.
     */
    private void updateView() {
        // Each legend line shows how many countries are stored at one level: 101 for conquered,
        // 100 for explored (tvKisses) and 0 for unexplored. Countries at any other level are not
        // counted in any line.
        DBManager db = new DBManager(getActivity().getApplicationContext());
        if (getActivity() != null) {
            // Setting up title tema de existencia do linear layout dentro do map
            String quant;
            quant = String.format(getString(R.string.stConqueredCountries),
                    db.getCountriesCount(101));
            ((TextView) getActivity().findViewById(R.id.tvConquered)).setText(quant);

            quant = String.format(getString(R.string.stExploredCountries),
                    db.getCountriesCount(100));
            ((TextView) getActivity().findViewById(R.id.tvKisses)).setText(quant);

            quant = String.format(getString(R.string.stUnexploredCountries),
                    db.getCountriesCount(0));
            ((TextView) getActivity().findViewById(R.id.tvUnexplored)).setText(quant);
            // Makes the legend visible once its three texts are filled in.
            getActivity().findViewById(R.id.llLeyenda).setVisibility(View.VISIBLE);
        }
        db.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Shuts down the Maply controller after the superclass has torn down the view.
        // globeControl is checked for null first.
        if (globeControl != null) {
            globeControl.shutdown();
        }

        View v = getView();
        if (v != null) v.invalidate();

    }
}
