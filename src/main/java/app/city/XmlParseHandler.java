/*
 * Builds a list of provinces with their cities from SAX events on an XML stream. startElement
 * opens a Province for each province element, named by its first attribute, or a City for each
 * item element. characters fills in the open city's name, and endElement attaches the city to the
 * open province or adds the finished province to the list. The current-element field ties the
 * three callbacks together, and the list is complete only once parsing ends.
 */
package app.city;

import com.android.dk.simple.bean.City;
import com.android.dk.simple.bean.Province;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParseHandler extends DefaultHandler {
    private String tag = "XMLParseHandler";
    List<Province> provinces = new ArrayList<>();
    Province currentProvince = null;
    City currentCity = null;
    private StringBuilder cityText = new StringBuilder();
    String currentElement = null;

    public List<Province> getProvinces() {
        return provinces;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        super.characters(ch, start, length);
        // After any end tag the current element is null, so whitespace between tags is dropped and
        // only text inside an item reaches the name.
        if (this.currentElement != null) {
            String value = new String(ch, start, length);
            // Each characters() call appends to the item's text, so an item's name is every chunk
            // the parser delivers for it.
            if (this.currentElement.equals("item")) {
                cityText.append(value);
                currentCity.setName(cityText.toString());
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        if (name.equals("item")) {
            currentProvince.getCityList().add(currentCity);
        } else if (name.equals("province")) {
            provinces.add(currentProvince);
        }
        currentElement = null;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        if (name.equals("province")) {
            currentProvince = new Province();
            // Takes the first attribute by position, whatever its name.
            currentProvince.setName(attributes.getValue(0));
            currentProvince.setCityList(new ArrayList<City>());
        } else if (name.equals("item")) {
            currentCity = new City();
            currentCity.setName("");
            // A fresh builder for each item keeps one city's text from running into the next.
            cityText = new StringBuilder();
        }
        this.currentElement = name;
    }
}
