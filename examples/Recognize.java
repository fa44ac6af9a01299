import net.obsavex.recognizer.RecognitionResult;
import net.obsavex.recognizer.Recognizer;
import net.obsavex.recognizer.ResultFile;
import system.qizx.api.QName;

/** Recognises an XBRL instance against a rule file: java -cp "target/classes:target/lib/*" examples/Recognize.java RULES INSTANCE */
public class Recognize {
    public static void main(String[] args) {
        // Fewer than two arguments throws ArrayIndexOutOfBoundsException; args[0] is the rule file
        // and args[1] the instance.
        RecognitionResult result = new Recognizer(args[0]).process(args[1]);
        System.out.println("matched: " + result.isMatched());
        if (!result.isMatched())
            return;
        if (result.getMatchedVariations() != null) // listed only when several variations fit
            System.out.println("variation: " + result.getMatchedVariations().get(0).getId());
        for (ResultFile file : result.getResultFiles())
            System.out.println("file: " + file.getType() + " " + file.getFullName());
        // Names are sorted by local part, so the output order does not depend on the map's
        // iteration order.
        result.getMetaData().keySet().stream().map(QName::getLocalPart).sorted()
                .forEach(name -> System.out.println("meta: " + name + " = " + result.getMetaData(name)));
    }
}
