package obrato.zenda3.masterfoods.model;

public class Supplier {
    public int id;
    public String name;
}
