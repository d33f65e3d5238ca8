package disease;

/**
 * One row of the A-Z index: a disease (alldisease) or a drug (alldrugs), with the letter it is
 * filed under ("A".."Z", or "#").
 */
public class DiseaseItem {
    private String name;
    private int id;
    private String sortLetters;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getSortLetters() { return sortLetters; }
    public void setSortLetters(String sortLetters) { this.sortLetters = sortLetters; }
}
