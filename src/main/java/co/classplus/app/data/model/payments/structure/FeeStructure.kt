package co.classplus.app.data.model.payments.structure

/**
 * A fee structure, as handed to FeeStructureListener.
 */
class FeeStructure
