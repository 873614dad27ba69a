/**
 * Stand-in for the phone operator's billing service that sells the full game. It always answers
 * unpaid: no real payment can be made here. Only test code may set paid.
 */
public final class Billing {
    static boolean paid = false;

    public static final boolean purchase(String product) {
        System.out.println("billing: purchase of " + product + " refused (stand-in)");
        return paid;
    }
}
