package com.example.okoamkenya.data

import com.example.okoamkenya.model.users.guarantors.CreateGuarantorRequest
import com.example.okoamkenya.model.users.guarantors.SavedGuarantor
import com.example.okoamkenya.model.users.guarantors.UpdateGuarantorRequest

/**
 * Guarantor Repository Interface
 * 
 * Handles all guarantor-related operations including saving, retrieving, updating,
 * and deleting guarantor information.
 */
interface GuarantorRepository {
    
    /**
     * Save a new guarantor
     * @param request The guarantor creation request
     * @return Result containing the saved guarantor or error
     */
    suspend fun saveGuarantor(request: CreateGuarantorRequest): Result<SavedGuarantor>
    
    /**
     * Get all saved guarantors
     * @return Result containing list of saved guarantors or error
     */
    suspend fun getSavedGuarantors(): Result<List<SavedGuarantor>>
    
    /**
     * Update an existing guarantor
     * @param id The guarantor ID to update
     * @param request The update request
     * @return Result containing the updated guarantor or error
     */
    suspend fun updateGuarantor(id: String, request: UpdateGuarantorRequest): Result<SavedGuarantor>
    
    /**
     * Delete a guarantor
     * @param id The guarantor ID to delete
     * @return Result indicating success or error
     */
    suspend fun deleteGuarantor(id: String): Result<Unit>
    
    /**
     * Set a guarantor as primary
     * @param id The guarantor ID to set as primary
     * @return Result containing the updated guarantor or error
     */
    suspend fun setPrimary(id: String): Result<SavedGuarantor>
}
