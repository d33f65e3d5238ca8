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
    public void setChineseName(String chineseName) { this.chineseName = chineseName; }
    public void setContrindiction(String contrindiction) { this.contrindiction = contrindiction; }
    public void setEffects(String effects) { this.effects = effects; }
    public void setImage(String image) { this.image = image; }
    public void setInteraction(String interaction) { this.interaction = interaction; }
    public void setPharmacology(String pharmacology) { this.pharmacology = pharmacology; }
    public void setPrecautions(String precautions) { this.precautions = precautions; }
    public void setPrice(String price) { this.price = price; }
    public void setSideEffect(String sideEffect) { this.sideEffect = sideEffect; }
    public void setStorage(String storage) { this.storage = storage; }
}
