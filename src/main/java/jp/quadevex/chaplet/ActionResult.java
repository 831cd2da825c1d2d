/*
 * Five stateless result markers; having no fields or equals override, they differ only by
 * reference identity.
 */
package jp.quadevex.chaplet;

public final class ActionResult
{
	public static ActionResult NULL = new ActionResult();
	public static ActionResult OK_STOP = new ActionResult();
	public static ActionResult OK_NEXT = new ActionResult();
	public static ActionResult DISCONNECT = new ActionResult();
	public static ActionResult ERROR = new ActionResult();
}
