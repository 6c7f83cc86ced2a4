/*
 * Maps command-line arguments onto one ApiClient call: args[0] is the base URL, args[1] picks
 * download, submit or access, and the result is printed to standard output. An ApiException prints
 * its message and exits with status 1, while an unknown command or any other error escapes main as
 * an exception.
 */
package app.codes;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The caller's part, for trying the library against a running service:
 * BASE_URL download FILE | BASE_URL submit GAME CODE GAIDS [ANDROID_ID]
 * | BASE_URL access GAME DAYS GAIDS [ANDROID_ID]. GAIDS is one comma-separated list.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        ApiClient client = new ApiClient();
        String base = args[0];
        try {
            switch (args[1]) {
                case "download":
                    File file = new File(args[2]);
                    // Prints each percent as it arrives, then whether the download succeeded and
                    // the file's size in bytes.
                    boolean ok = client.download(base, file, percent -> System.out.println(percent + "%"));
                    System.out.println(ok + " " + file.length());
                    break;
                case "submit":
                    // ANDROID_ID is optional; when it is absent, an empty string is passed.
                    client.submitCode(base, args[2], args[3], gaids(args[4]), args.length > 5 ? args[5] : "");
                    System.out.println("submitted");
                    break;
                case "access":
                    // DAYS comes from args[3] and GAIDS from args[4], the reverse of the order in
                    // which requestAccessCode takes them.
                    AccessCode access = client.requestAccessCode(base, args[2], gaids(args[4]),
                            args.length > 5 ? args[5] : "", Integer.parseInt(args[3]));
                    System.out.println(access.code + " expires " + access.expiresAt
                            + " (" + access.ttlDays + " days)");
                    break;
                default:
                    throw new IllegalArgumentException("unknown call: " + args[1]);
            }
        } catch (ApiException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * A limit of -1 keeps empty entries, so "a,,b," yields four items; dropping blanks is left to
     * the client.
     */
    private static List<String> gaids(String list) {
        return Arrays.asList(list.split(",", -1));
    }
}
