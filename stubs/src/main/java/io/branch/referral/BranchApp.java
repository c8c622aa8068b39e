// Stand-in for Branch's application helper (referral link service, not rebuilt): does nothing.
package io.branch.referral;

public class BranchApp {
}
