/*
 * Keeps one process-wide static set of fallback ad networks and one shared fallback index. The
 * dispatch methods forward activity create, resume and pause events to each network field that is
 * not null, in one fixed order. showNextFallback advances the index and searches for the next
 * network. It binds that network to this controller and asks it to show itself in a view derived
 * from the given container. resetFallbackIndex restarts that search. The constants set in the
 * static block decide which positions can be picked.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.view.View;

public final class FallbackNetworkManager implements FallbackController {
    private static FallbackNetworkSix fallbackNetworkSix;
    private static FallbackNetworkSeven fallbackNetworkSeven;
    private static FallbackNetworkEight fallbackNetworkEight;
    private static FallbackNetworkNine fallbackNetworkNine;
    private static NoOpNetworkOne noOpNetworkOne;
    private static FallbackNetworkTen fallbackNetworkTen;
    /**
     * Created on first selection in showNextFallback and kept afterwards; from then on the
     * dispatch methods include it.
     */
    private static LeadBoltNetwork leadBoltNetwork;
    private static FallbackNetworkEleven fallbackNetworkEleven;
    private static NoOpNetworkFour noOpNetworkFour;
    private static FallbackNetworkTwelve fallbackNetworkTwelve;
    private static NoOpNetworkFive noOpNetworkFive;
    private static FallbackNetworkThirteen fallbackNetworkThirteen;
    private static NoOpNetworkThree noOpNetworkThree;
    private static NoOpNetworkTwo noOpNetworkTwo;
    private static FallbackNetworkFourteen fallbackNetworkFourteen;
    /**
     * Static, so it is shared by every instance. It starts at 0, rises by one on each
     * showNextFallback call that has a container, and is set back to 0 by resetFallbackIndex.
     */
    private static int currentFallbackIndex;
    /**
     * Final and set only in the static block; it gates the LeadBolt branch in showNextFallback and
     * feeds the bound stored in maxFallbackIndex.
     */
    private static final boolean leadBoltEnabled;
    private static final boolean alternateNetworkEnabled;
    private static int fallbackSlot01;
    private static int fallbackSlot02;
    private static int fallbackSlot03;
    private static int fallbackSlot04;
    private static int fallbackSlot05;
    private static int fallbackSlot06;
    private static int fallbackSlot07;
    private static int fallbackSlot08;
    private static int fallbackSlot09;
    private static int fallbackSlot10;
    private static int fallbackSlot11;
    private static int fallbackSlot12;
    private static int fallbackSlot13;
    private static int fallbackSlot14;
    private static int fallbackSlot15;
    private static int fallbackSlot16;
    private static int fallbackSlot17;
    private static int fallbackSlot18;
    private static int fallbackSlot19;
    private static int fallbackSlot20;
    private static int fallbackSlot21;
    private static int fallbackSlot22;
    private static int fallbackSlot23;
    private static int fallbackSlot24;
    private static int fallbackSlot25;
    private static int fallbackSlot26;
    private static int fallbackSlot27;
    private static int fallbackSlot28;
    private static int fallbackSlot29;
    private static int fallbackSlot30;
    private static boolean initialized;
    /**
     * Upper bound of the search in showNextFallback; a position above it ends the search with no
     * network.
     */
    private static final int maxFallbackIndex;

    // here's where you disable and enable the networks
    static {
        int baseIndex = 0;
        leadBoltEnabled = false;
        alternateNetworkEnabled = false;
        fallbackSlot01 = -1;
        fallbackSlot02 = -1;
        fallbackSlot03 = -1;
        fallbackSlot04 = -1;
        fallbackSlot05 = -1;
        fallbackSlot06 = -1;
        fallbackSlot07 = 0;
        fallbackSlot08 = -1;
        fallbackSlot09 = -1;
        fallbackSlot10 = -1;
        fallbackSlot11 = -1;
        fallbackSlot12 = -1;
        fallbackSlot13 = -1;
        fallbackSlot14 = -1;
        fallbackSlot15 = -1;
        fallbackSlot16 = -1;
        fallbackSlot17 = -1;
        fallbackSlot18 = -1;
        fallbackSlot19 = -1;
        fallbackSlot20 = -1;
        fallbackSlot21 = -1;
        fallbackSlot22 = -1;
        fallbackSlot23 = -1;
        fallbackSlot24 = -1;
        fallbackSlot25 = -1;
        fallbackSlot26 = -1;
        fallbackSlot27 = -1;
        fallbackSlot28 = -1;
        fallbackSlot29 = -1;
        fallbackSlot30 = -1;
        initialized = false;
        // With leadBoltEnabled false this is Math.max(baseIndex, 9) = Math.max(0, 9) = 9. With the
        // flag true it would be Math.max(1, 9), which is still 9.
        maxFallbackIndex = Math.max(leadBoltEnabled ? 1 : baseIndex, 9);
    }

    /**
     * Calls onActivityCreate on each network that exists at call time, in field order. A network
     * created later never receives create events sent before it existed.
     */
    static void dispatchCreate(Activity activity) {
        if (fallbackNetworkSix != null) {
            fallbackNetworkSix.onActivityCreate(activity);
        }
        if (fallbackNetworkSeven != null) {
            fallbackNetworkSeven.onActivityCreate(activity);
        }
        if (fallbackNetworkEight != null) {
            fallbackNetworkEight.onActivityCreate(activity);
        }
        if (fallbackNetworkNine != null) {
            fallbackNetworkNine.onActivityCreate(activity);
        }
        if (noOpNetworkOne != null) {
            noOpNetworkOne.onActivityCreate(activity);
        }
        if (fallbackNetworkTen != null) {
            fallbackNetworkTen.onActivityCreate(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityCreate(activity);
        }
        if (fallbackNetworkEleven != null) {
            fallbackNetworkEleven.onActivityCreate(activity);
        }
        if (noOpNetworkFour != null) {
            noOpNetworkFour.onActivityCreate(activity);
        }
        if (fallbackNetworkTwelve != null) {
            fallbackNetworkTwelve.onActivityCreate(activity);
        }
        if (noOpNetworkFive != null) {
            noOpNetworkFive.onActivityCreate(activity);
        }
        if (fallbackNetworkThirteen != null) {
            fallbackNetworkThirteen.onActivityCreate(activity);
        }
        if (noOpNetworkThree != null) {
            noOpNetworkThree.onActivityCreate(activity);
        }
        if (noOpNetworkTwo != null) {
            noOpNetworkTwo.onActivityCreate(activity);
        }
        if (fallbackNetworkFourteen != null) {
            fallbackNetworkFourteen.onActivityCreate(activity);
        }
    }

    static void dispatchStart() {
        if (fallbackNetworkSix != null) {
            FallbackNetworkSix network = fallbackNetworkSix;
        }
        if (fallbackNetworkSeven != null) {
            FallbackNetworkSeven network = fallbackNetworkSeven;
        }
        if (fallbackNetworkEight != null) {
            FallbackNetworkEight network = fallbackNetworkEight;
        }
        if (fallbackNetworkNine != null) {
            FallbackNetworkNine network = fallbackNetworkNine;
        }
        if (noOpNetworkOne != null) {
            NoOpNetworkOne network = noOpNetworkOne;
        }
        if (fallbackNetworkTen != null) {
            FallbackNetworkTen network = fallbackNetworkTen;
        }
        if (leadBoltNetwork != null) {
            LeadBoltNetwork network = leadBoltNetwork;
        }
        if (fallbackNetworkEleven != null) {
            FallbackNetworkEleven network = fallbackNetworkEleven;
        }
        if (noOpNetworkFour != null) {
            NoOpNetworkFour network = noOpNetworkFour;
        }
        if (fallbackNetworkTwelve != null) {
            FallbackNetworkTwelve network = fallbackNetworkTwelve;
        }
        if (noOpNetworkFive != null) {
            NoOpNetworkFive network = noOpNetworkFive;
        }
        if (fallbackNetworkThirteen != null) {
            FallbackNetworkThirteen network = fallbackNetworkThirteen;
        }
        if (noOpNetworkThree != null) {
            NoOpNetworkThree network = noOpNetworkThree;
        }
        if (noOpNetworkTwo != null) {
            NoOpNetworkTwo network = noOpNetworkTwo;
        }
        if (fallbackNetworkFourteen != null) {
            FallbackNetworkFourteen network = fallbackNetworkFourteen;
        }
    }

    /**
     * Same fixed order as dispatchCreate; leadBoltNetwork takes part only after showNextFallback
     * has created it.
     */
    static void dispatchResume(Activity activity) {
        if (fallbackNetworkSix != null) {
            fallbackNetworkSix.onActivityResume(activity);
        }
        if (fallbackNetworkSeven != null) {
            fallbackNetworkSeven.onActivityResume(activity);
        }
        if (fallbackNetworkEight != null) {
            fallbackNetworkEight.onActivityResume(activity);
        }
        if (fallbackNetworkNine != null) {
            fallbackNetworkNine.onActivityResume(activity);
        }
        if (noOpNetworkOne != null) {
            noOpNetworkOne.onActivityResume(activity);
        }
        if (fallbackNetworkTen != null) {
            fallbackNetworkTen.onActivityResume(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityResume(activity);
        }
        if (fallbackNetworkEleven != null) {
            fallbackNetworkEleven.onActivityResume(activity);
        }
        if (noOpNetworkFour != null) {
            noOpNetworkFour.onActivityResume(activity);
        }
        if (fallbackNetworkTwelve != null) {
            fallbackNetworkTwelve.onActivityResume(activity);
        }
        if (noOpNetworkFive != null) {
            noOpNetworkFive.onActivityResume(activity);
        }
        if (fallbackNetworkThirteen != null) {
            fallbackNetworkThirteen.onActivityResume(activity);
        }
        if (noOpNetworkThree != null) {
            noOpNetworkThree.onActivityResume(activity);
        }
        if (noOpNetworkTwo != null) {
            noOpNetworkTwo.onActivityResume(activity);
        }
        if (fallbackNetworkFourteen != null) {
            fallbackNetworkFourteen.onActivityResume(activity);
        }
    }

    static void dispatchStop() {
        if (fallbackNetworkSix != null) {
            FallbackNetworkSix network = fallbackNetworkSix;
        }
        if (fallbackNetworkSeven != null) {
            FallbackNetworkSeven network = fallbackNetworkSeven;
        }
        if (fallbackNetworkEight != null) {
            FallbackNetworkEight network = fallbackNetworkEight;
        }
        if (fallbackNetworkNine != null) {
            FallbackNetworkNine network = fallbackNetworkNine;
        }
        if (noOpNetworkOne != null) {
            NoOpNetworkOne network = noOpNetworkOne;
        }
        if (fallbackNetworkTen != null) {
            FallbackNetworkTen network = fallbackNetworkTen;
        }
        if (leadBoltNetwork != null) {
            LeadBoltNetwork network = leadBoltNetwork;
        }
        if (fallbackNetworkEleven != null) {
            FallbackNetworkEleven network = fallbackNetworkEleven;
        }
        if (noOpNetworkFour != null) {
            NoOpNetworkFour network = noOpNetworkFour;
        }
        if (fallbackNetworkTwelve != null) {
            FallbackNetworkTwelve network = fallbackNetworkTwelve;
        }
        if (noOpNetworkFive != null) {
            NoOpNetworkFive network = noOpNetworkFive;
        }
        if (fallbackNetworkThirteen != null) {
            FallbackNetworkThirteen network = fallbackNetworkThirteen;
        }
        if (noOpNetworkThree != null) {
            NoOpNetworkThree network = noOpNetworkThree;
        }
        if (noOpNetworkTwo != null) {
            NoOpNetworkTwo network = noOpNetworkTwo;
        }
        if (fallbackNetworkFourteen != null) {
            FallbackNetworkFourteen network = fallbackNetworkFourteen;
        }
    }

    /**
     * Mirrors dispatchResume. A network created between a resume and a pause still receives the
     * pause without having seen that resume.
     */
    static void dispatchPause(Activity activity) {
        if (fallbackNetworkSix != null) {
            fallbackNetworkSix.onActivityPause(activity);
        }
        if (fallbackNetworkSeven != null) {
            fallbackNetworkSeven.onActivityPause(activity);
        }
        if (fallbackNetworkEight != null) {
            fallbackNetworkEight.onActivityPause(activity);
        }
        if (fallbackNetworkNine != null) {
            fallbackNetworkNine.onActivityPause(activity);
        }
        if (noOpNetworkOne != null) {
            noOpNetworkOne.onActivityPause(activity);
        }
        if (fallbackNetworkTen != null) {
            fallbackNetworkTen.onActivityPause(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityPause(activity);
        }
        if (fallbackNetworkEleven != null) {
            fallbackNetworkEleven.onActivityPause(activity);
        }
        if (noOpNetworkFour != null) {
            noOpNetworkFour.onActivityPause(activity);
        }
        if (fallbackNetworkTwelve != null) {
            fallbackNetworkTwelve.onActivityPause(activity);
        }
        if (noOpNetworkFive != null) {
            noOpNetworkFive.onActivityPause(activity);
        }
        if (fallbackNetworkThirteen != null) {
            fallbackNetworkThirteen.onActivityPause(activity);
        }
        if (noOpNetworkThree != null) {
            noOpNetworkThree.onActivityPause(activity);
        }
        if (noOpNetworkTwo != null) {
            noOpNetworkTwo.onActivityPause(activity);
        }
        if (fallbackNetworkFourteen != null) {
            fallbackNetworkFourteen.onActivityPause(activity);
        }
    }

    static void dispatchDestroy() {
    }

    /**
     * Sets the shared index back to 0, so the next showNextFallback starts its search at position
     * 1 again.
     */
    @Override
    public final void resetFallbackIndex() {
        String message = "resetting mCurrentFallbackIndex from " + currentFallbackIndex + " to 0";
        currentFallbackIndex = 0;
    }

    /**
     * Needs a non-null container; with a null container it shows nothing and leaves the index
     * untouched.
     */
    @Override
    public final void showNextFallback(Activity activity, View container) {
        if (container != null) {
            String currentMessage = "getNextFallbackNetwork - mCurrentFallbackIndex is: " + currentFallbackIndex;
            String startMessage = "getNextFallbackNetwork starting from: " + (currentFallbackIndex + 1);
            // The index is advanced before searching, so successive calls start at successive
            // positions; for example, from 0 the search starts at 1 and the stored index becomes
            // 1.
            int i = currentFallbackIndex + 1;
            currentFallbackIndex = i;
            FallbackAdNetwork fallbackAdNetwork;
            while (true) {
                // Once i passes maxFallbackIndex the search ends with no network, and
                // currentFallbackIndex keeps its advanced value until resetFallbackIndex runs.
                if (i > maxFallbackIndex) {
                    fallbackAdNetwork = null;
                    break;
                }
                // A position is taken only when leadBoltEnabled is true and i equals -1; every
                // other position is passed over. With the current constants, a search starting at
                // 1 skips 1 through 9 and stops at 10 with no network.
                if (!leadBoltEnabled || i != -1) {
                    i++;
                    continue;
                }
                // On a match, the stored index moves to the chosen position, and the LeadBolt
                // network is created once and reused on later calls.
                currentFallbackIndex = i;
                if (leadBoltNetwork == null) {
                    leadBoltNetwork = new LeadBoltNetwork();
                }
                fallbackAdNetwork = leadBoltNetwork;
                String choiceMessage = "chose LeadBolt, index: " + i;
                break;
            }
            if (fallbackAdNetwork != null) {
                // The network is bound to this controller and put in fallback mode before it is
                // asked to show anything.
                fallbackAdNetwork.controller = this;
                fallbackAdNetwork.fallbackMode = true;
            }
            if (fallbackAdNetwork != null) {
                // ViewFinder.find maps the container and the network's priority to the view to
                // fill; a null result means nothing is shown.
                container = ViewFinder.find(container, fallbackAdNetwork.getPriority());
                if (container != null) {
                    // The boolean from tryShowIn is not checked; the method returns whether or not
                    // the network showed.
                    fallbackAdNetwork.tryShowIn(activity, container);
                    return;
                }
            }
            return;
        }
    }
}
