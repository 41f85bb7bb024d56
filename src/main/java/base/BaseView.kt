package base

/**
 * Base of the view callbacks that presenters drive.
 */
interface BaseView
