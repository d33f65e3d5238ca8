/*
 * Loads a province and city list once from the province_city.xml asset and answers name lookups
 * from it. init parses the asset with SAX through XmlParseHandler, takes the handler's province
 * list, and then builds a map from each province name to its city list. The getters read only
 * these static collections, so init must run before they return any data. The single shared
 * instance and the static loaded flag make every init call after the first return at once.
 */
package app.city;

import android.content.Context;

import com.android.dk.simple.bean.City;
import com.android.dk.simple.bean.Province;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class CityDataManager {
    private String tag = "CityDataManager";
    XmlParseHandler xmlHandler;
    private static List<Province> provinces = new ArrayList<>();
    private static Map<String, ArrayList<City>> cityMap = new HashMap<String, ArrayList<City>>();

    /**
     * Set at the end of init even when parsing reported an exception, so init never runs its
     * parsing a second time.
     */
    static boolean loaded = false;

    private static CityDataManager instance = new CityDataManager();

    private CityDataManager() {}

    public static CityDataManager getInstance() {
        return instance;
    }

    public void init(Context context) {

        if (loaded) {
            return;
        }

        try {
            InputStream is = context.getAssets().open("province_city.xml");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();

            xmlHandler = new XmlParseHandler();
            parser.parse(is, xmlHandler);

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        loadProvinces();
        buildCityMap();

        loaded = true;
    }

    private void buildCityMap() {
        for(int i = 0; i < provinces.size(); i++) {
            Province cur = provinces.get(i);
            ArrayList<City> cities = cur.getCityList();
            // If a province name appears twice, the map keeps the city list of the later province.
            cityMap.put(cur.getName(), cities);
        }
    }

    private void loadProvinces() {
        provinces = xmlHandler.getProvinces();
    }

    /**
     * provName must be a key that init put in the map; the names come back in the order the XML
     * listed the items.
     */
    public List<String> getCityNames(String provName) {
        List<String> ret = new ArrayList<>();
        for(City city : cityMap.get(provName)) {
            ret.add(city.getName());
        }
        return ret;
    }

    public List<String> getProvinceNames() {
        List<String> ret = new ArrayList<>();
        for(Province p : provinces) {
            ret.add(p.getName());
        }
        return  ret;
    }
}
