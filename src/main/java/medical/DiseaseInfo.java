/*
 * Holds one drug's text fields, filled through setters, and exposes some of them through getters
 * named after the detail screen's sections. The effects field backs two getters: getContent turns
 * a null into an empty string, while getIndication returns it as stored.
 */
package medical;

/**
 * A drug: one row of the medical table.
 */
public class DiseaseInfo {
    private String adUrl;
    private String mid;
    private String chemicals;
    private String chineseName;
    private String contrindiction;
    private String effects;
    private String image;
    private String interaction;
    private String pharmacology;
    private String precautions;
    private String price;
    private String sideEffect;
    private String storage;

    public void setAdUrl(String adUrl) { this.adUrl = adUrl; }
    public void setMid(String mid) { this.mid = mid; }
    public void setChemicals(String chemicals) { this.chemicals = chemicals; }
    /**
     * The Chinese name stored here is what getName returns.
     */
    public void setChineseName(String chineseName) { this.chineseName = chineseName; }
    /**
     * Fills the field behind getContraindication.
     */
    public void setContrindiction(String contrindiction) { this.contrindiction = contrindiction; }
    /**
     * Feeds both getContent and getIndication, so setting it changes both sections at once.
     */
    public void setEffects(String effects) { this.effects = effects; }
    public void setImage(String image) { this.image = image; }
    public void setInteraction(String interaction) { this.interaction = interaction; }
    public void setPharmacology(String pharmacology) { this.pharmacology = pharmacology; }
    public void setPrecautions(String precautions) { this.precautions = precautions; }
    public void setPrice(String price) { this.price = price; }
    /**
     * The side effects stored here are what getAdverseReaction returns.
     */
    public void setSideEffect(String sideEffect) { this.sideEffect = sideEffect; }
    public void setStorage(String storage) { this.storage = storage; }

    // Getters under the names of the detail screen's sections.
    public String getName() { return chineseName; }
    /** The drug's main text, its indications; "" when no row was read. */
    public String getContent() { return effects == null ? "" : effects; }
    /** 主治: what the drug treats. */
    public String getIndication() { return effects; }
    /** 化学成分 */
    public String getComposition() { return chemicals; }
    /**
     * Like the getters below, returns the stored field unchanged, so null when its setter was
     * never called.
     */
    public String getInteraction() { return interaction; }
    public String getAdverseReaction() { return sideEffect; }
    public String getContraindication() { return contrindiction; }
    public String getPrecautions() { return precautions; }
}
