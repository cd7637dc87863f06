// Build step run by the pom (exec-maven-plugin, generate-sources, before AndroidPrep), with Google's
// jetifier-processor on the class path: rewrites each AAR named on the command line (after AndroidPrep's
// stamps folder) in place, once, from the old support library (android.support.*) to AndroidX, classes and
// resource XML alike, as the Android Gradle plugin's "enableJetifier" does. uCrop 2.2.0, the version Maven
// Central serves, is built on the old support library; jetified, its UCropActivity is an androidx
// AppCompatActivity beside the app's appcompat.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.*;
import java.util.Arrays;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
            false, false, true, false, false, null);
        Path stamps = Paths.get(args[0]); // AndroidPrep's: it unpacks an AAR again once its stamps are gone
        for (String name : Arrays.asList(args).subList(1, args.length)) {
            File aar = new File(name);
            Path done = stamps.resolve(aar.getName() + ".jetified");
            if (Files.exists(done)) continue;
            File out = new File(aar.getPath() + ".jetified");
            processor.transform2(Set.of(new FileMapping(aar, out)), true, false);
            Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.deleteIfExists(stamps.resolve(aar.getName() + ".main"));
            Files.deleteIfExists(stamps.resolve(aar.getName() + ".test"));
            Files.createDirectories(stamps);
            Files.createFile(done);
            System.out.println("Jetify: " + aar.getName());
        }
    }
}
