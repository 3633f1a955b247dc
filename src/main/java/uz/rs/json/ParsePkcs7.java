package uz.rs.json;

import java.util.List;

/**
 * The service's verify answer: success is true when every signature checked out.
 */
public class ParsePkcs7 {
    public boolean success;
    public String document;
    public List<Signer> signers;

    public static class Signer {
        public String subject;
        public String serialNumber;
        public boolean verified;
    }
}
