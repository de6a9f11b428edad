package br.com.ralronex.console.dto;

/**
 * Stand-in for the console service's DTO library, which no registry serves: the console's modules.
 */
public enum Modulo {
    FINANCEIRO, FISCAL, ESTOQUE
}
