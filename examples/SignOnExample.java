/*
 * Runs the sign-on rules of BuildInfo and PlayerLogo on the values given on the command line and
 * prints what each rule answers.
 */

import java.util.Arrays;

import common.campaign.PlayerLogo;
import common.util.BuildInfo;

/**
 * Arguments: client protocol, minimum-protocol setting, download address, player record (fields
 * split on '#'), sign-on colour setting, version string, build id, logo or portrait path.
 */
public final class SignOnExample {

    private SignOnExample() {}

    public static void main(String[] args) {
        if (args.length != 8) {
            System.err.println("usage: protocol minimumSetting downloadUrl record colourSetting version buildId logoPath");
            System.exit(2);
        }
        int protocol = BuildInfo.parseProtocol(args[0]);
        int minimum = BuildInfo.minimumClientProtocol(args[1]);
        System.out.println("parseProtocol: " + protocol);
        System.out.println("minimumClientProtocol: " + minimum);
        System.out.println("whyClientRefused: " + BuildInfo.whyClientRefused(protocol, minimum, args[2]));
        System.out.println("withDroppedColour: "
                + Arrays.toString(BuildInfo.withDroppedColour(args[3].split("#", -1))));
        System.out.println("signOnColour: " + BuildInfo.signOnColour(args[4]));
        System.out.println("isVersionString: " + BuildInfo.isVersionString(args[5]));
        System.out.println("safeId: " + BuildInfo.safeId(args[6]));
        String logo = PlayerLogo.current(args[7]);
        System.out.println("problem: " + PlayerLogo.problem(args[7]));
        System.out.println("current: " + logo);
        System.out.println("imagePath: " + PlayerLogo.imagePath(logo));
        System.out.println("fromImagePath: " + PlayerLogo.fromImagePath(PlayerLogo.imagePath(logo)));
    }
}
