/*
 * Empty abstract class with no members, fields or abstract methods.
 */
package app.campaign;

public abstract class AbstractCampaign {
}
